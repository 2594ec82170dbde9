/*
 * Reads the serialized configuration file named by the single command-line argument and prints its
 * contents: a format string, a device descriptor, then alternating string keys and values. Any
 * read failure is reported with its stack trace, and both streams are closed afterwards.
 */
package at.ixtenia.tools.utilities;

import at.ixtenia.hmc.DeviceDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;

public class ConfigurationTool {

	static void print_syntax(PrintStream ps){
		ps.print("syntax: ConfigurationTool <path>\n");
	}
	public static void main(String[] args) {
		if(args.length != 1){
			System.err.println("Illegal number of arguments: "+args.length);
			print_syntax(System.err);
			return;
		}
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try{
			fis = new FileInputStream(args[0]);
			ois = new ObjectInputStream(fis);
			
			String format = (String)ois.readObject();
			System.out.println("file format: \""+format+"\"");
			
			DeviceDescriptor devdesc = (DeviceDescriptor) ois.readObject();
			System.out.println("device descriptor: \""+devdesc+"\"");
			
			// key/value pairs until a "\n" terminator
			while(true){
				// A key equal to "\n" ends the loop; reaching end of stream first throws instead
				// and lands in the catch.
				String s = (String) ois.readObject();
				if(s.equals("\n")) break;
				System.out.println("string: \""+s+"\"");
				
				Object o = ois.readObject();
				System.out.println(o.getClass().getName());
				System.out.println("\t"+o);
				
			}
			
		}catch(Exception exc){
			// Flushes standard output so earlier lines appear before the error report.
			System.out.flush();
			System.err.println("An Exception occurred:");
			exc.printStackTrace(System.err);
		}
		finally{
			try{
				if(ois!=null){
					ois.close();
				}
				if(fis!=null){
					fis.close();
				}
			}catch(IOException exc){
				exc.printStackTrace();
			}
		}
		
		
	}

}
