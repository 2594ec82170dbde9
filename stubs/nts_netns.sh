#!/bin/sh
# Network namespaces for the network configuration assistant (NTSConfig) and the
# device stand-in (stubs/nts_standin.py), so that its discovery broadcasts never
# leave this machine. Needs root and iproute2.
#   stubs/nts_netns.sh up     hmc-host (10.77.0.1/24) <-veth-> hmc-dev (10.77.0.2/24)
#   stubs/nts_netns.sh down
set -e
case "$1" in
up)
	ip netns add hmc-host
	ip netns add hmc-dev
	for ns in hmc-host hmc-dev; do
		ip netns exec $ns sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1
		ip -n $ns link set lo up
	done
	ip link add hmc-h0 netns hmc-host type veth peer name hmc-d0 netns hmc-dev
	ip -n hmc-host addr add 10.77.0.1/24 broadcast + dev hmc-h0
	ip -n hmc-dev addr add 10.77.0.2/24 broadcast + dev hmc-d0
	ip -n hmc-host link set hmc-h0 up
	ip -n hmc-dev link set hmc-d0 up
	;;
down)
	ip netns del hmc-host 2>/dev/null || true
	ip netns del hmc-dev 2>/dev/null || true
	;;
*)
	echo "usage: $0 up|down" >&2
	exit 1
	;;
esac
