/*
 * Stand-in for the native game libgame.so (the cocos2d-x game engine and the game itself, which
 * can't be had here). It implements every native method that GameHelper and the engine glue
 * declare by printing the call and its arguments on one flushed line, so a run can see what Java
 * handed to the native game. When GAME_NATIVE_LOG names a file, each line is appended there too,
 * for the tests to read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LINE_SIZE 4096

static void appendString(char *line, JNIEnv *env, jstring str)
{
	size_t used = strlen(line);
	if (str == NULL) {
		snprintf(line + used, LINE_SIZE - used, " null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(line + used, LINE_SIZE - used, " \"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

static void emit(const char *line)
{
	printf("%s\n", line);
	fflush(stdout);
	const char *path = getenv("GAME_NATIVE_LOG");
	FILE *log = path != NULL ? fopen(path, "a") : NULL;
	if (log != NULL) {
		fprintf(log, "%s\n", line);
		fclose(log);
	}
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeSendMsg(JNIEnv *env, jclass cls, jint msg,
		jint data1, jint data2, jint data3, jstring str1, jstring str2, jstring str3, jstring str4)
{
	char line[LINE_SIZE];
	snprintf(line, LINE_SIZE, "native nativeSendMsg %d %d %d %d", msg, data1, data2, data3);
	appendString(line, env, str1);
	appendString(line, env, str2);
	appendString(line, env, str3);
	appendString(line, env, str4);
	emit(line);
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnImeClose(JNIEnv *env, jclass cls)
{
	char line[LINE_SIZE];
	snprintf(line, LINE_SIZE, "native nativeOnImeClose");
	emit(line);
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnNetStateChanged(JNIEnv *env, jclass cls, jint state)
{
	char line[LINE_SIZE];
	snprintf(line, LINE_SIZE, "native nativeOnNetStateChanged %d", state);
	emit(line);
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnBatteryStateChanged(JNIEnv *env, jclass cls, jint state)
{
	char line[LINE_SIZE];
	snprintf(line, LINE_SIZE, "native nativeOnBatteryStateChanged %d", state);
	emit(line);
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnWindowFocusChanged(JNIEnv *env, jclass cls, jboolean focus)
{
	char line[LINE_SIZE];
	snprintf(line, LINE_SIZE, "native nativeOnWindowFocusChanged %s", focus ? "true" : "false");
	emit(line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	char line[LINE_SIZE];
	jsize length = (*env)->GetArrayLength(env, bytes);
	jbyte *text = (*env)->GetByteArrayElements(env, bytes, NULL);
	snprintf(line, LINE_SIZE, "native nativeSetEditTextDialogResult \"%.*s\"", (int) length, (const char *) text);
	(*env)->ReleaseByteArrayElements(env, bytes, text, JNI_ABORT);
	emit(line);
}
