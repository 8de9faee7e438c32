/* Stand-in source for the EXEs and DLLs in stubs/: electron.exe and ffmpeg.dll in the Electron runtime zip,
   jvm-launcher.exe for the native JVM launcher, jdk/bin/server/jvm.dll for the JVM. It only prints its name.
   x86_64-w64-mingw32-gcc -Os -s [-shared] -o NAME stub-exe.c */
#include <stdio.h>
int main(int c, char **v) { puts(v[0]); return 0; }
