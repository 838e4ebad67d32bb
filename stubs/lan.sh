#!/bin/sh
# Stand-in for the phone's Wi-Fi LAN, for the device scan (DeviceScanUtil). Usage: stubs/lan.sh up|down
# Needs root. A bridge drlan0 on this machine plays the phone's Wi-Fi (10.213.7.100, Samsung MAC);
# two hosts live in network namespaces of their own, joined to it by veth pairs:
#   drlan-a 10.213.7.1  Synology MAC, the gateway/NAS: nmbd, smbd (SMB1), avahi-daemon, and socat
#           answering WS-Discovery probes (Debian's wsdd ignores probes without wsdp:Device types)
#   drlan-b 10.213.7.20 Raspberry Pi MAC, a media box: nmbd, minidlna (SSDP, description on port 80)
# While up, multicast sent from this machine without a chosen interface goes to drlan0 only.
# A scan reaches it when the device's Wi-Fi is 10.213.7.100/24 with gateway 10.213.7.1 (the start's
# -Dwifi.ip=10.213.7.100 -Dwifi.netmask=255.255.255.0 -Dwifi.gateway=10.213.7.1) and -Ddrs.server names DrServer.
set -e
NET=10.213.7
RUN=/run/drlan

host() { # name ip mac
    ip netns add drlan-$1
    ip link add drlan-$1 type veth peer name eth0 netns drlan-$1
    ip link set drlan-$1 master drlan0 up
    ip -n drlan-$1 link set eth0 address $3
    ip -n drlan-$1 addr add $2/24 dev eth0
    ip -n drlan-$1 link set eth0 up
    ip -n drlan-$1 link set lo up
    ip -n drlan-$1 route add 224.0.0.0/4 dev eth0
    mkdir -p $RUN/$1/share $RUN/$1/ncalrpc
}

smbconf() { # host netbios-name
    cat > $RUN/$1/smb.conf <<CONF
[global]
workgroup = DRLAN
netbios name = $2
server string = $2 test host
server role = standalone server
server min protocol = NT1
interfaces = eth0
bind interfaces only = yes
map to guest = Bad User
load printers = no
printcap name = /dev/null
disable spoolss = yes
pid directory = $RUN/$1
lock directory = $RUN/$1
state directory = $RUN/$1
cache directory = $RUN/$1
private dir = $RUN/$1
ncalrpc dir = $RUN/$1/ncalrpc
log file = $RUN/$1/samba.log
[public]
path = $RUN/$1/share
guest ok = yes
read only = yes
CONF
}

up() {
    for d in nmbd smbd avahi-daemon minidlnad socat; do
        command -v $d >/dev/null || MISSING=1
    done
    [ -z "$MISSING" ] || DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends \
        samba avahi-daemon minidlna socat
    ip link add drlan0 type bridge mcast_snooping 0
    ip link set drlan0 address 8c:77:12:5a:07:64
    ip addr add $NET.100/24 dev drlan0
    ip link set drlan0 up
    ip route add 224.0.0.0/4 dev drlan0
    host a $NET.1 00:11:32:5a:07:01
    host b $NET.20 b8:27:eb:5a:07:14

    smbconf a DRNAS
    ip netns exec drlan-a nmbd -D -s $RUN/a/smb.conf
    ip netns exec drlan-a smbd -D -s $RUN/a/smb.conf
    printf '[server]\nhost-name=drnas\nallow-interfaces=eth0\nenable-dbus=no\n[publish]\npublish-workstation=yes\n' \
        > $RUN/a/avahi.conf
    ip netns exec drlan-a avahi-daemon -D --no-drop-root --no-chroot -f $RUN/a/avahi.conf
    U=urn:uuid:$(cat /proc/sys/kernel/random/uuid)
    cat > $RUN/a/probematch.xml <<XML
<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope" \
xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:wsd="http://schemas.xmlsoap.org/ws/2005/04/discovery" \
xmlns:wsdp="http://schemas.xmlsoap.org/ws/2006/02/devprof" xmlns:pub="http://schemas.microsoft.com/windows/pub/2005/07">\
<soap:Header><wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>\
<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>\
<wsa:MessageID>urn:uuid:MSGID</wsa:MessageID></soap:Header><soap:Body><wsd:ProbeMatches><wsd:ProbeMatch>\
<wsa:EndpointReference><wsa:Address>$U</wsa:Address></wsa:EndpointReference>\
<wsd:Types>wsdp:Device pub:Computer</wsd:Types><wsd:XAddrs>http://$NET.1:5357/${U#urn:uuid:}</wsd:XAddrs>\
<wsd:MetadataVersion>1</wsd:MetadataVersion></wsd:ProbeMatch></wsd:ProbeMatches></soap:Body></soap:Envelope>
XML
    ip netns exec drlan-a setsid socat UDP4-RECVFROM:3702,reuseaddr,ip-add-membership=239.255.255.250:$NET.1,fork \
        SYSTEM:"sed s/MSGID/\$(cat /proc/sys/kernel/random/uuid)/ $RUN/a/probematch.xml" > /dev/null 2>&1 &

    smbconf b DRMEDIA
    ip netns exec drlan-b nmbd -D -s $RUN/b/smb.conf
    printf 'network_interface=eth0\nport=80\nmedia_dir=%s\ndb_dir=%s\nlog_dir=%s\nfriendly_name=DR Media Box\n' \
        $RUN/b/share $RUN/b $RUN/b > $RUN/b/minidlna.conf
    ip netns exec drlan-b minidlnad -f $RUN/b/minidlna.conf -P $RUN/b/minidlna.pid
    echo "test LAN up: this machine $NET.100 on drlan0, hosts $NET.1 (gateway) and $NET.20"
}

down() {
    for h in a b; do
        for pid in $(ip netns pids drlan-$h 2>/dev/null); do kill $pid; done
        for i in 1 2 3 4 5 6 7 8 9 10; do
            [ -z "$(ip netns pids drlan-$h 2>/dev/null)" ] && break
            sleep 0.5
        done
        ip netns del drlan-$h 2>/dev/null || true
    done
    ip link del drlan0 2>/dev/null || true
    rm -rf $RUN
}

case "$1" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
