/*
 * Stores a double-ended sequence of longs in a linked list of fixed 1000-slot blocks, each block
 * holding a live range from idxStart to idxEnd. Front inserts grow leftward from the first block
 * and back inserts grow rightward from the last, starting from a single empty block centred at
 * slot 500.
 */
package at.ixtenia.tools.utilities.collections;

import at.ixtenia.tools.utilities.Errors;

import java.util.LinkedList;

public class Deque_long {
    private LinkedList nodes = new LinkedList();

    private static class Node {
        long[] values = new long[1000];
        /**
         * idxStart is inclusive and idxEnd exclusive, so a block is empty when they are equal.
         */
        int idxStart, idxEnd;
        Node(int i_start, int i_end) {
            idxStart = i_start;
            idxEnd = i_end;
        }
    }

    public Deque_long() {
        nodes.add(new Node(500, 500));
    }

    public void add_front(long i_long) {
        Node firstNode = (Node) nodes.get(0);
        if (firstNode.idxStart > 0) {
            firstNode.idxStart--;
            firstNode.values[firstNode.idxStart] = i_long;
        } else {
            // A new front block fills from its top slot, so later front inserts continue downward
            // from 998.
            Node newNode = new Node(999, 1000);
            newNode.values[999] = i_long;
            nodes.add(0, newNode);
        }
    }

    public void add_back(long i_long) {
        Node lastNode = (Node) nodes.get(nodes.size() - 1);
        if (lastNode.idxEnd < 1000) {
            lastNode.values[lastNode.idxEnd] = i_long;
            lastNode.idxEnd++;
        } else {
            Node newNode = new Node(0, 1);
            newNode.values[0] = i_long;
            nodes.add(nodes.size(), newNode);
        }
    }

    public int size() {
        int size = 0;
        // inner nodes are always completely filled
        if (nodes.size() > 2)
            size += (nodes.size() - 2) * 1000;
        if (nodes.size() > 1) {
            Node first = (Node) nodes.get(0);
            Node last  = (Node) nodes.get(nodes.size() - 1);
            // Example: first.idxStart 998 and last.idxEnd 3 give 2 + 3 = 5 elements in the two
            // edge blocks.
            size += 1000 - first.idxStart + last.idxEnd;
        } else {
            Node n = (Node) nodes.get(0);
            size += n.idxEnd - n.idxStart;
        }
        return size;
    }

    public long[] toArray() {
        long[] array = new long[size()];
        int n = nodes.size();
        int idx = 0;
        for (int i = 0; i < n; i++) {
            Node node = (Node) nodes.get(i);
            int start = node.idxStart;
            int end = node.idxEnd;
            int num = end - start;
            // Blocks are copied in list order, which is front to back.
            System.arraycopy(node.values, start, array, idx, num);
            idx += num;
        }
        Errors._assert(idx == array.length);
        return array;
    }
}
