/*
 * Stand-in for libc++_shared.so, the C++ runtime library that the maker's native libraries are
 * loaded after ("c++_shared" before "exchangekey"). The stand-in libraries are plain C and need
 * nothing from it; it exists so that loading it by name succeeds.
 *
 * gcc -shared -fPIC -o libc++_shared.so stubs/native/cxx_shared.c
 */
typedef int cxx_shared_stand_in;
