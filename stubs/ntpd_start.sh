#!/bin/bash
# Starts a local ntpd (ntpsec, Debian package ntpsec) for the NTP statistics view and
# NTPManagement, plus stubs/ntp_mode7.py, the mode 7 stand-in in front of it.
#   ntpd:          127.0.0.1:123 (and ::1) only; its one source is the undisciplined local
#                  clock refclock (127.127.1.0, LOCAL(0)); "disable ntp" leaves the
#                  machine's clock alone; loopstats and peerstats go to $DIR/stats.
#   ntp_mode7.py:  127.0.0.2:123, mode 6 passed through to ntpd, mode 7 answered from it.
# Point the program at 127.0.0.2. Needs root (port 123).
# Usage: stubs/ntpd_start.sh [start|stop] ; DIR defaults to /tmp/hmc-ntpsec.
set -eu
DIR=${HMC_NTP_DIR:-/tmp/hmc-ntpsec}
HERE=$(cd "$(dirname "$0")" && pwd)

if [ "${1:-start}" = stop ]; then
	for p in "$DIR/mode7.pid" "$DIR/ntpd.pid"; do
		[ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true
		rm -f "$p"
	done
	exit 0
fi

mkdir -p "$DIR/stats"
cat > "$DIR/ntp.conf" <<EOF
interface ignore wildcard
interface ignore all
interface listen 127.0.0.1
refclock local stratum 5 minpoll 4 maxpoll 4 prefer
tos maxdist 16
disable ntp
driftfile $DIR/ntp.drift
statsdir $DIR/stats/
statistics loopstats peerstats
filegen loopstats file loopstats type none enable
filegen peerstats file peerstats type none enable
restrict default kod nomodify noquery limited
restrict 127.0.0.1
restrict ::1
EOF

if ! { [ -f "$DIR/ntpd.pid" ] && kill -0 "$(cat "$DIR/ntpd.pid")" 2>/dev/null; }; then
	ntpd -c "$DIR/ntp.conf" -p "$DIR/ntpd.pid" -l "$DIR/ntpd.log"
fi
if ! { [ -f "$DIR/mode7.pid" ] && kill -0 "$(cat "$DIR/mode7.pid")" 2>/dev/null; }; then
	nohup python3 "$HERE/ntp_mode7.py" --listen 127.0.0.2 --ntpd 127.0.0.1 > "$DIR/mode7.log" 2>&1 &
	echo $! > "$DIR/mode7.pid"
fi

# wait until ntpd has selected its source (about 30 s after a start)
for _ in $(seq 90); do
	ntpq -c "rv 0 peer" 127.0.0.1 2>/dev/null | grep -q 'peer=[1-9]' && exit 0
	sleep 1
done
echo "ntpd_start.sh: ntpd has no system peer yet, see $DIR/ntpd.log" >&2
exit 1
