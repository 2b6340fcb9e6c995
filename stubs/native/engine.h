/*
 * Stand-in for the native game engine: no game logic, every native call prints one line
 * "engine: Class.method(args)" through System.out.println, called over JNI.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

/*
 * Prints "engine: <call>(<args>)". types names each argument: i int, j long, z boolean,
 * d double (floats are passed as double), s String, b byte[], o any other object ("obj").
 */
void engine_print(JNIEnv *env, const char *call, const char *types, ...);

#endif
