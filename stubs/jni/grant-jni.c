/*
 * Stand-in for grant-jni, the maker's native library that extension/Defines loads; the real one
 * is not to be had. Its hidden strings are not reproduced: getStringJNI gives an empty string for
 * every id. encodeJNI and decodeJNI give the wire form of the dispatch protocol: a message's UTF-8
 * bytes ended by one 0 byte, and the UTF-8 bytes of a received text.
 */
#include <jni.h>
#include <string.h>

static jbyteArray utf8(JNIEnv *env, jstring str, int terminated)
{
	jclass stringClass = (*env)->GetObjectClass(env, str);
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	if (bytes == NULL || !terminated)
		return bytes;
	jsize length = (*env)->GetArrayLength(env, bytes);
	jbyteArray result = (*env)->NewByteArray(env, length + 1);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	jbyte zero = 0;
	(*env)->SetByteArrayRegion(env, result, 0, length, data);
	(*env)->SetByteArrayRegion(env, result, length, 1, &zero);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return result;
}

JNIEXPORT jstring JNICALL Java_ro_velverex_android_clevertaxi_extension_Defines_getStringJNI(JNIEnv *env, jclass cls, jint id)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL Java_ro_velverex_android_clevertaxi_extension_Defines_encodeJNI(JNIEnv *env, jclass cls, jstring str)
{
	return utf8(env, str, 1);
}

JNIEXPORT jbyteArray JNICALL Java_ro_velverex_android_clevertaxi_extension_Defines_decodeJNI(JNIEnv *env, jclass cls, jstring str)
{
	return utf8(env, str, 0);
}
