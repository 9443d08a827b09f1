/*
 * Stand-in for the native tracking library libSohaCorpCpi.so, which can't be had here. It answers
 * SohaCorpCpi's native calls plainly: a version text, a device id made from the ANDROID_ID of the
 * context, and log calls that print their arguments on one line and answer whether they got a URL.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void printString(JNIEnv *env, jstring str)
{
	if (str == NULL) {
		printf(" null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	printf(" \"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

static jboolean hasText(JNIEnv *env, jstring str)
{
	return str != NULL && (*env)->GetStringUTFLength(env, str) > 0;
}

JNIEXPORT jstring JNICALL Java_com_tormerex_tracking_SohaCorpCpi_getLibVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "SohaCorpCpi stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_tormerex_tracking_SohaCorpCpi_getDeviceID(JNIEnv *env, jclass cls, jobject context)
{
	jclass contextClass = (*env)->GetObjectClass(env, context);
	jmethodID getResolver = (*env)->GetMethodID(env, contextClass, "getContentResolver", "()Landroid/content/ContentResolver;");
	jobject resolver = (*env)->CallObjectMethod(env, context, getResolver);
	jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
	jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
			"(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
	jstring id = (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver,
			(*env)->NewStringUTF(env, "android_id"));
	return id != NULL ? id : (*env)->NewStringUTF(env, "");
}

/* Prints the log call with its action id (when it has one) and its URL; answers whether it got a URL. */
static jboolean logUrl(JNIEnv *env, const char *name, jstring numActionId, jstring url)
{
	printf("tracking %s", name);
	if (numActionId != NULL) {
		printString(env, numActionId);
	}
	printString(env, url);
	printf("\n");
	fflush(stdout);
	return hasText(env, url);
}

JNIEXPORT jboolean JNICALL Java_com_tormerex_tracking_SohaCorpCpi_sendLogInstall(JNIEnv *env, jclass cls, jobject context, jstring url)
{
	return logUrl(env, "sendLogInstall", NULL, url);
}

JNIEXPORT jboolean JNICALL Java_com_tormerex_tracking_SohaCorpCpi_sendLogConfirm(JNIEnv *env, jclass cls, jobject context, jstring url)
{
	return logUrl(env, "sendLogConfirm", NULL, url);
}

JNIEXPORT jboolean JNICALL Java_com_tormerex_tracking_SohaCorpCpi_sendLogAction(JNIEnv *env, jclass cls, jobject context,
		jstring numActionId, jstring url)
{
	return logUrl(env, "sendLogAction", numActionId, url);
}

JNIEXPORT jboolean JNICALL Java_com_tormerex_tracking_SohaCorpCpi_sendLogClickBanner(JNIEnv *env, jclass cls, jobject context,
		jstring idCampaign, jstring campaignName, jstring idPublisher, jstring numActionId)
{
	printf("tracking sendLogClickBanner");
	printString(env, idCampaign);
	printString(env, campaignName);
	printString(env, idPublisher);
	printString(env, numActionId);
	printf("\n");
	fflush(stdout);
	return hasText(env, idCampaign);
}
