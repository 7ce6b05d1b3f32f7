#!/usr/bin/env bash
# Stand-in for the serial device, not a rebuild of it: makes a pseudo-terminal at the path given
# (e.g. /tmp/comport/ttyS0) and sends back every byte it receives, as a loopback plug does,
# until it is stopped.
set -eu
exec socat pty,raw,echo=0,link="$1" PIPE
