/*
 * Stand-in for the native game engine: the print helper that every native call of the
 * stand-in goes through. It writes through System.out, never through the C stdio streams.
 */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include "engine.h"

void engine_print(JNIEnv *env, const char *call, const char *types, ...)
{
	char *line = NULL;
	size_t len = 0;
	FILE *f = open_memstream(&line, &len);
	va_list ap;
	const char *t;

	fprintf(f, "engine: %s(", call);
	va_start(ap, types);
	for (t = types; *t; t++) {
		if (t != types)
			fputs(", ", f);
		switch (*t) {
		case 'i':
			fprintf(f, "%d", (int)va_arg(ap, jint));
			break;
		case 'j':
			fprintf(f, "%lld", (long long)va_arg(ap, jlong));
			break;
		case 'z':
			fputs(va_arg(ap, int) ? "true" : "false", f);
			break;
		case 'd':
			fprintf(f, "%.2f", va_arg(ap, jdouble));
			break;
		case 's': {
			jstring s = va_arg(ap, jstring);
			if (s == NULL) {
				fputs("null", f);
			} else {
				const char *c = (*env)->GetStringUTFChars(env, s, NULL);
				fprintf(f, "\"%s\"", c);
				(*env)->ReleaseStringUTFChars(env, s, c);
			}
			break;
		}
		case 'b': {
			jbyteArray b = va_arg(ap, jbyteArray);
			if (b == NULL)
				fputs("null", f);
			else
				fprintf(f, "byte[%d]", (int)(*env)->GetArrayLength(env, b));
			break;
		}
		default:
			fputs("obj", f);
			(void)va_arg(ap, jobject);
		}
	}
	va_end(ap);
	fputc(')', f);
	fclose(f);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, stream);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
	free(line);
}
