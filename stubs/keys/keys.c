/*
 * Stand-in for the app's native library "keys" (BaseConfig's accessors), for local runs and tests.
 * Every value is derived from one setting that names the stand-in server on this machine:
 * the system property "dhome.server", else the environment variable DHOME_SERVER, else
 * http://127.0.0.1:8089. Base URLs are that address plus a path per service; the application key
 * and the push SID are plain local names. Nothing of the real library is decoded or reproduced.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_SERVER "http://127.0.0.1:8089"

/* the server's address: system property, then environment, then the loopback default */
static jstring server_with(JNIEnv *env, const char *suffix) {
    char buf[1024];
    const char *server = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "dhome.server"));
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    server = (chars && *chars) ? chars : getenv("DHOME_SERVER");
    if (!server || !*server) server = DEFAULT_SERVER;
    snprintf(buf, sizeof buf, "%s%s", server, suffix);
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return (*env)->NewStringUTF(env, buf);
}

#define URL(name, suffix) \
    JNIEXPORT jstring JNICALL Java_com_melvonix_android_dhome_data_BaseConfig_##name(JNIEnv *env, jclass cls) { \
        return server_with(env, suffix); \
    }
#define NAME(name, value) \
    JNIEXPORT jstring JNICALL Java_com_melvonix_android_dhome_data_BaseConfig_##name(JNIEnv *env, jclass cls) { \
        return (*env)->NewStringUTF(env, value); \
    }

URL(DEVBASEURL, "/api")
URL(DEVPORTAL, "/portal")
URL(DEVEPASS, "/epass")
URL(DEVFR, "/fr")
URL(PRODBASEURLVN, "/api")
URL(PRODPORTALVN, "/portal")
URL(PRODEPASSVN, "/epass")
URL(PRODFRVN, "/fr")
URL(PRODBASEURLIN, "/api")
URL(PRODPORTALIN, "/portal")
URL(PRODEPASSIN, "/epass")
URL(PRODFRIN, "/fr")
URL(DEVPARKINGLOGINPORTAL, "/parkinglogin/")
URL(DEVPARKINGPORTAL, "/parking/")
URL(STAGPARKINGLOGINPORTAL, "/parkinglogin/")
URL(STAGPARKINGPORTAL, "/parking/")
URL(LIVPARKINGLOGINPORTAL, "/parkinglogin/")
URL(LIVPARKINGPORTAL, "/parking/")
NAME(XAPPLICATIONKEY, "local-app-key")
URL(PRODBASEURLK8S, "/api")
URL(PRODPORTALK8S, "/portal")
URL(STAGPORTALK8S, "/portal")
URL(STAGBASEURLK8S, "/api")
URL(PRODEPASSK8S, "/epass")
URL(PRODFRK8S, "/fr")
NAME(PRODTWILIOPUSHSID, "local-push-sid")
URL(STAGEPASSK8S, "/epass")
URL(PRODTWILIOURL, "/twilio/")
URL(STAGFRK8S, "/fr")
URL(DEVMARKETPLACEURL, "/marketplace")
URL(PRODMARKETPLACEURLIN, "/marketplace")
URL(PRODMARKETPLACEURLVN, "/marketplace")
URL(STAGMARKETPLACEURLK8S, "/marketplace")
URL(PRODMARKETPLACEURLK8S, "/marketplace")
