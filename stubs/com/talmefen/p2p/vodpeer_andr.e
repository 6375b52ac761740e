#!/bin/bash
# Stand-in for the native P2P streaming peer, which can't be had here: it streams nothing.
# It takes the arguments of P2PManager.start() and stop() and prints the status lines that
# start() reads.
if [ "$1" = "-stop" ]; then
    kill "$(cat "$3/peer.pid")"
    rm -f "$3/peer.pid"
    exit 0
fi
zone=$2 dir=$4
if [ -z "$zone" ]; then
    echo "ERROR: Invalid Config"
    exit 1
fi
port=14188
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    port=$((port + 1))
    if [ "$port" -ge 14288 ]; then
        echo "ERROR: Can not open http port"
        exit 1
    fi
done
id=$(cat /etc/machine-id 2>/dev/null)
for addr in /sys/class/net/*/address; do
    [ -z "$id" ] && [ "$(tr -d '0:\n' < "$addr")" ] && id=$(cat "$addr")
done
if [ -z "$id" ]; then
    echo "ERROR: Can not get Device ID!"
    exit 1
fi
cd "$dir" || exit 1
printf %s $$ > peer.pid
echo "HTTPPORT: $port"
echo "DEVICEID: $id"
echo "AUTH Code 0 :ok"
exec sleep infinity
