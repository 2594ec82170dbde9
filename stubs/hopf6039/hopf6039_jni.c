/*
 * Stand-in for libhopf6039_jni, the native side of at.ixtenia.lib.hopf6039.Hopf6039.
 * The clock card's driver cannot be had, so this library has no card
 * behind it: jni_getDeviceNames lists its one stand-in card, "hopf6039_0"; jni_open
 * refuses every licence key (ERROR_ID_INVALID_LICENSE) and so never opens a handle;
 * every call on a handle reports that it is not open (ERROR_ID_SYSTEM, EBADF).
 * Errors come back as Hopf6039.Error objects, success as null, as the Java side expects.
 * Build: bash stubs/hopf6039/build.sh [OUTDIR]   (gives OUTDIR/libhopf6039_jni.so)
 */
#include <errno.h>
#include <string.h>
#include "at_ixtenia_lib_hopf6039_Hopf6039.h"

#define ERROR_ID_SYSTEM 1
#define ERROR_ID_INVALID_LICENSE 6

static const char *device_names[] = { "hopf6039_0" };

static jobject make_error(JNIEnv *env, jint id, const char *text, jint sys_id, const char *sys_text)
{
	jclass cls = (*env)->FindClass(env, "at/ixtenia/lib/hopf6039/Hopf6039$Error");
	jmethodID ctor;
	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>",
		"(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;)V");
	if (ctor == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, ctor, id, (*env)->NewStringUTF(env, text),
		sys_id, (*env)->NewStringUTF(env, sys_text), 0, (*env)->NewStringUTF(env, ""));
}

/* no handle is ever open */
static jobject not_open(JNIEnv *env, jlong fd)
{
	(void) fd;
	return make_error(env, ERROR_ID_SYSTEM, "system error occured", EBADF, strerror(EBADF));
}

JNIEXPORT jobject JNICALL Java_at_ixtenia_lib_hopf6039_Hopf6039_jni_1getDeviceNames(JNIEnv *env, jclass cls, jobject names)
{
	jclass vector = (*env)->GetObjectClass(env, names);
	jmethodID add = (*env)->GetMethodID(env, vector, "addElement", "(Ljava/lang/Object;)V");
	size_t i;
	(void) cls;
	if (add == NULL)
		return NULL;
	for (i = 0; i < sizeof device_names / sizeof device_names[0]; i++)
		(*env)->CallVoidMethod(env, names, add, (*env)->NewStringUTF(env, device_names[i]));
	return NULL;
}

JNIEXPORT jobject JNICALL Java_at_ixtenia_lib_hopf6039_Hopf6039_jni_1open(JNIEnv *env, jobject self, jstring licenseKey, jstring deviceName)
{
	(void) self; (void) licenseKey; (void) deviceName;
	return make_error(env, ERROR_ID_INVALID_LICENSE, "licence invalid", 0, "");
}

#define ON_HANDLE(name, params) \
	JNIEXPORT jobject JNICALL Java_at_ixtenia_lib_hopf6039_Hopf6039_jni_1##name params { return not_open(env, fd); }

ON_HANDLE(close, (JNIEnv *env, jobject self, jlong fd))
ON_HANDLE(getTimeAndDate, (JNIEnv *env, jobject self, jlong fd, jobject dt, jboolean utc))
ON_HANDLE(setTimeAndDate, (JNIEnv *env, jobject self, jlong fd, jobject dt))
ON_HANDLE(getDiff, (JNIEnv *env, jobject self, jlong fd, jobject diff))
ON_HANDLE(setDiff, (JNIEnv *env, jobject self, jlong fd, jobject diff))
ON_HANDLE(getChangeover, (JNIEnv *env, jobject self, jlong fd, jobject begin, jobject end))
ON_HANDLE(setChangeover, (JNIEnv *env, jobject self, jlong fd, jobject begin, jobject end))
ON_HANDLE(getPosition, (JNIEnv *env, jobject self, jlong fd, jobject we, jobject ns))
ON_HANDLE(setPosition, (JNIEnv *env, jobject self, jlong fd, jobject we, jobject ns))
ON_HANDLE(getDCFQualData, (JNIEnv *env, jobject self, jlong fd, jintArray qualData))
ON_HANDLE(getSatellites, (JNIEnv *env, jobject self, jlong fd, jobject sat))
ON_HANDLE(getAntenna, (JNIEnv *env, jobject self, jlong fd, jobject antenna))
ON_HANDLE(setReceptionMode, (JNIEnv *env, jobject self, jlong fd, jshort mode))
ON_HANDLE(getSerialParams, (JNIEnv *env, jobject self, jlong fd, jobject param, jshort com))
ON_HANDLE(setSerialParams, (JNIEnv *env, jobject self, jlong fd, jobject param, jshort com))
ON_HANDLE(getModeBytes, (JNIEnv *env, jobject self, jlong fd, jobject mb, jshort com))
ON_HANDLE(setModeBytes, (JNIEnv *env, jobject self, jlong fd, jobject mb, jshort com))
ON_HANDLE(setSerialCompound, (JNIEnv *env, jobject self, jlong fd, jobject sc, jshort com))
ON_HANDLE(getOptocoupler, (JNIEnv *env, jobject self, jlong fd, jobject oc, jshort ocNr))
ON_HANDLE(setOptocoupler, (JNIEnv *env, jobject self, jlong fd, jobject oc, jshort ocNr))
ON_HANDLE(getDCFSim, (JNIEnv *env, jobject self, jlong fd, jobject dcfsim))
ON_HANDLE(setDCFSim, (JNIEnv *env, jobject self, jlong fd, jobject dcfsim))
ON_HANDLE(getSysByte, (JNIEnv *env, jobject self, jlong fd, jobject sb))
ON_HANDLE(setSysByte, (JNIEnv *env, jobject self, jlong fd, jobject sb))
ON_HANDLE(resetHardware, (JNIEnv *env, jobject self, jlong fd))
ON_HANDLE(resetSoftware, (JNIEnv *env, jobject self, jlong fd))
ON_HANDLE(getIRIG, (JNIEnv *env, jobject self, jlong fd, jobject irig))
ON_HANDLE(setIRIG, (JNIEnv *env, jobject self, jlong fd, jobject irig))
ON_HANDLE(getDeviceVersion, (JNIEnv *env, jobject self, jlong fd, jobject version))
ON_HANDLE(getDriverVersion, (JNIEnv *env, jobject self, jlong fd, jobject driverVersion))
ON_HANDLE(getClockType, (JNIEnv *env, jobject self, jlong fd, jobject clockType))
ON_HANDLE(getPCID, (JNIEnv *env, jobject self, jlong fd, jobject pcid))
