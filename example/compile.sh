#!/usr/bin/env bash
# Compiles the example module with the Lanmerel plug-in the way the Kotlin compiler loads a
# plug-in: -Xplugin with this plug-in first, then the Compose compiler plug-in, and the plug-in's
# options as -P plugin:dev.lanmerel.compiler:<option>=<value>. The bundle goes to target/example/.
set -euo pipefail
cd "$(dirname "$0")/.."

# Maven's console library writes colour resets even when quiet; they are stripped.
mvn_quiet() { mvn -B -q -Dstyle.color=never "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g'; }
# Builds the plug-in jar; test-compile also builds the stand-ins in stubs/ into target/test-classes.
mvn_quiet package -DskipTests
mvn_quiet dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
classpath=$(cat target/example.classpath)
jar_of() { tr ':' '\n' < target/example.classpath | grep "/$1-[0-9][^/]*\.jar$" | head -n 1; }

plugin="target/lanmerel-compiler-0.1.0-alpha01.jar,$(jar_of kotlinx-serialization-json-jvm),$(jar_of kotlinx-serialization-core-jvm)"
option() { printf -- '-P\nplugin:dev.lanmerel.compiler:%s\n' "$1"; }

mkdir -p target/example
mapfile -t options < <(
    option capabilityRegistryPath=example/lanmerel-capabilities.json
    option composeAdapterCatalogPath=example/adapter-catalog.bin
    option outputDir=target/example
    option bundleId=example-home
    option signingKeyPath=example/signing-key.bin
    option minAppVersion=1
    option debugMode="${DEBUG_MODE:-false}"
)
# The compiler runs from its own jars (the test class path holds it and what it needs).
java -cp "$classpath" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    example/src -d target/example/classes \
    -classpath "target/classes:target/test-classes:$classpath" \
    -no-stdlib -no-reflect -jvm-target 17 \
    "-Xplugin=$plugin" "-Xplugin=$(jar_of kotlin-compose-compiler-plugin-embeddable)" \
    "${options[@]}"
