#!/bin/sh
# STAND-IN for the Linux root helper script "incy-helper-linux.sh" (installed by the product's
# DEB/RPM/Arch package at /usr/lib/incy/, run through pkexec/doas by service/XrayHelper*.kt,
# service/LinuxTunnelHelperRun.kt and platform/LinuxKillSwitch*.kt). Written from those callers;
# the real script is not part of this repository. It changes nothing else in the system's network:
# no addresses, routes, DNS or firewall rules. It only
#   - creates/deletes the persistent TUN device that StandaloneEngine opens (standalone-up/-down), and
#   - starts/stops the stand-in worker (incy-worker next to this script) on the given config, so
#     the config's SOCKS inbound answers as the callers wait for it, and
#   - records kill-switch / tunnel state in $STATE (below) and answers the words the callers parse.
# Verbs (arguments as the callers pass them):
#   full <distro> <port> <mtu> <cidr> "" <..> <..> <..> <config> <pidfile> <serverIp> "" <0|1>
#   start-xray-tun <worker> <config> <pidfile> <logfile> <geodir> <tundev>   -> prints <tundev>
#   setup-routes-dns <tundev> <..> <..> [dns]
#   teardown <tundev> <..> <..> <pidfile>
#   standalone-up <name> <uid> <mtu>       creates TUN <name> owned by <uid> (ip tuntap)
#   standalone-apply <args...>             only recorded
#   standalone-down <name>                 deletes TUN <name> if present
#   killswitch-engage <ip|-> <port> <true|false> <dns...>                   -> "engaged"
#   killswitch-release | killswitch-recover                                  -> "released" | "absent"
#   killswitch-status                                                        -> "engaged" | "released"
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
STATE="${XDG_RUNTIME_DIR:-/tmp}/incy-helper-stub"
mkdir -p -m 700 "$STATE" || exit 1

log() { echo "$(date '+%F %T') $*" >> "$STATE/helper.log"; }

# Starts the stand-in worker on <config>, its output appended to <logfile>; pid into <pidfile>.
start_worker() {
    cfg=$1 pidfile=$2 logfile=$3
    [ -r "$cfg" ] || { echo "config not readable: $cfg" >&2; exit 1; }
    "$HERE/incy-worker" --worker-v1 < "$cfg" >> "$logfile" 2>&1 &
    pid=$!
    echo "$pid" > "$pidfile"
    sleep 0.3
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "worker exited at start: $(tail -c 400 "$logfile" 2>/dev/null)" >&2
        exit 1
    fi
}

# Stops the worker named in <pidfile>, only if that pid really is an incy-worker.
stop_worker() {
    pidfile=$1
    [ -f "$pidfile" ] || return 0
    pid=$(cat "$pidfile" 2>/dev/null)
    case "$pid" in ''|*[!0-9]*) rm -f "$pidfile"; return 0 ;; esac
    if tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q 'incy-worker'; then
        kill "$pid" 2>/dev/null
    fi
    rm -f "$pidfile"
}

verb=${1:-}
[ $# -gt 0 ] && shift
log "$verb $*"
case "$verb" in
    full)
        [ $# -ge 10 ] || { echo "full: missing arguments" >&2; exit 2; }
        cfg=$9 pidfile=${10}
        start_worker "$cfg" "$pidfile" "$(dirname "$cfg")/xray.log"
        echo "tunnel" > "$STATE/tunnel"
        echo "tun_incy"
        ;;
    start-xray-tun)
        # The worker path given ($1) is not run: this stand-in only runs the worker beside it.
        [ $# -ge 6 ] || { echo "start-xray-tun: missing arguments" >&2; exit 2; }
        start_worker "$2" "$3" "$4"
        echo "tunnel" > "$STATE/tunnel"
        echo "$6"
        ;;
    setup-routes-dns)
        echo "routes $*" >> "$STATE/tunnel"
        echo "ok"
        ;;
    teardown)
        [ $# -ge 4 ] && stop_worker "$4"
        rm -f "$STATE/tunnel"
        ;;
    standalone-up)
        [ $# -ge 2 ] || { echo "standalone-up: missing arguments" >&2; exit 2; }
        ip tuntap add dev "$1" mode tun user "$2" || { echo "standalone-up: cannot create TUN $1" >&2; exit 1; }
        echo "$verb $*" >> "$STATE/standalone"
        ;;
    standalone-apply)
        echo "$verb $*" >> "$STATE/standalone"
        ;;
    standalone-down)
        if [ $# -ge 1 ] && ip link show dev "$1" >/dev/null 2>&1; then
            ip tuntap del dev "$1" mode tun || { echo "standalone-down: cannot delete TUN $1" >&2; exit 1; }
        fi
        rm -f "$STATE/standalone"
        ;;
    killswitch-engage)
        echo "$*" > "$STATE/killswitch"
        echo "engaged"
        ;;
    killswitch-release|killswitch-recover)
        if [ -f "$STATE/killswitch" ]; then rm -f "$STATE/killswitch"; echo "released"; else echo "absent"; fi
        ;;
    killswitch-status)
        if [ -f "$STATE/killswitch" ]; then echo "engaged"; else echo "released"; fi
        ;;
    *)
        echo "unknown verb: $verb" >&2
        exit 2
        ;;
esac
exit 0
