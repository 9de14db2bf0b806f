#!/usr/bin/env bash
# Starts the example app in Robolectric, its Android host here, against the ION server stand-in,
# and prints each screen that appears.
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash build.sh -q -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
