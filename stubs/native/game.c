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

static __thread char line[4096];

static void appendString(JNIEnv *env, jstring str)
{
	size_t used = strlen(line);
	if (str == NULL) {
		snprintf(line + used, sizeof(line) - used, " null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(line + used, sizeof(line) - used, " \"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

static void emit(void)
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
	snprintf(line, sizeof(line), "native nativeSendMsg %d %d %d %d", msg, data1, data2, data3);
	appendString(env, str1);
	appendString(env, str2);
	appendString(env, str3);
	appendString(env, str4);
	emit();
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnImeClose(JNIEnv *env, jclass cls)
{
	snprintf(line, sizeof(line), "native nativeOnImeClose");
	emit();
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnNetStateChanged(JNIEnv *env, jclass cls, jint state)
{
	snprintf(line, sizeof(line), "native nativeOnNetStateChanged %d", state);
	emit();
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnBatteryStateChanged(JNIEnv *env, jclass cls, jint state)
{
	snprintf(line, sizeof(line), "native nativeOnBatteryStateChanged %d", state);
	emit();
}

JNIEXPORT void JNICALL Java_org_fenverex_util_GameHelper_nativeOnWindowFocusChanged(JNIEnv *env, jclass cls, jboolean focus)
{
	snprintf(line, sizeof(line), "native nativeOnWindowFocusChanged %s", focus ? "true" : "false");
	emit();
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	jsize length = (*env)->GetArrayLength(env, bytes);
	jbyte *text = (*env)->GetByteArrayElements(env, bytes, NULL);
	snprintf(line, sizeof(line), "native nativeSetEditTextDialogResult \"%.*s\"", (int) length, (const char *) text);
	(*env)->ReleaseByteArrayElements(env, bytes, text, JNI_ABORT);
	emit();
}
