/*
 * Stand-in for the C++ MAPI layer behind MAPINative (library armapi91_build001), built with gcc
 * by the Maven build for the tests and the README's start command. Each native that the Java code
 * calls hands its call to the static method of the same name and signature on the Java stand-in
 * of the MAPI host, mapistub.MAPIHost; an exception that method throws reaches the Java caller.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define P "Lcom/zaldetra/mail/mapi/"

static jclass host(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, "mapistub/MAPIHost");
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return cls;
}

#define ARGS(...) __VA_ARGS__
#define HEAD(TYPE, NAME, SIG, PARAMS) \
    JNIEXPORT TYPE JNICALL Java_com_zaldetra_mail_mapi_MAPINative_##NAME(JNIEnv *env, jclass self ARGS PARAMS) \
    { jmethodID m; jclass c = host(env, #NAME, SIG, &m);
/* a native returning TYPE, called through CallStatic<KIND>Method */
#define CALL(TYPE, KIND, NAME, SIG, PARAMS, ...) HEAD(TYPE, NAME, SIG, PARAMS) \
    return m ? (*env)->CallStatic##KIND##Method(env, c, m, ##__VA_ARGS__) : (TYPE)0; }
#define VOID(NAME, SIG, PARAMS, ...) HEAD(void, NAME, SIG, PARAMS) \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); }

/* receiving */
CALL(jboolean, Boolean, initMapi, "()Z", ())
CALL(jlong, Long, getStore, "(" S S S S ")J", (, jstring a, jstring b, jstring d, jstring e), a, b, d, e)
CALL(jlong, Long, getInbox, "(J)J", (, jlong h), h)
VOID(closeStore, "(J)V", (, jlong h), h)
VOID(openFolder, "(JI)V", (, jlong h, jint i), h, i)
CALL(jint, Int, getFolderMessageCount, "(J)I", (, jlong h), h)
CALL(jobject, Object, getFolderMessage, "(J" P "MAPIFolder;I)" P "MAPIMessage;", (, jlong h, jobject f, jint i), h, f, i)
CALL(jobject, Object, getFolderMessages, "(J" P "MAPIFolder;)[" P "MAPIMessage;", (, jlong h, jobject f), h, f)
CALL(jobject, Object, getFolderMessageChunk, "(J" P "MAPIFolder;II)[" P "MAPIMessage;", (, jlong h, jobject f, jint i, jint j), h, f, i, j)
CALL(jobject, Object, getMessageSubject, "(J)" S, (, jlong h), h)
CALL(jobject, Object, getMessagePriority, "(J)" S, (, jlong h), h)
CALL(jobject, Object, getMessageFrom, "(J)[" S, (, jlong h), h)
CALL(jobject, Object, getMessageTo, "(J)[" S, (, jlong h), h)
CALL(jobject, Object, getMessageCC, "(J)[" S, (, jlong h), h)
CALL(jobject, Object, getMessageBCC, "(J)[" S, (, jlong h), h)
CALL(jobject, Object, getMessageReplyTo, "(J)[" S, (, jlong h), h)
CALL(jdouble, Double, getMessageReceiveTime, "(J)D", (, jlong h), h)
CALL(jdouble, Double, getMessageSentDate, "(J)D", (, jlong h), h)
CALL(jobject, Object, getMessageContent, "(J" P "MAPIMessage;)Ljava/lang/Object;", (, jlong h, jobject o), h, o)
CALL(jint, Int, getMultipartCount, "(J)I", (, jlong h), h)
CALL(jobject, Object, getMultipartBodypart, "(J" P "MAPIMultipart;I)" P "MAPIBodyPart;", (, jlong h, jobject o, jint i), h, o, i)
VOID(writeBodypartToFile, "(J" S ")V", (, jlong h, jstring a), h, a)
CALL(jobject, Object, getMessageFile, "(J)" S, (, jlong h), h)
VOID(setMessageDeleteFlag, "(JZ)V", (, jlong h, jboolean z), h, z)
VOID(destroyMessage, "(J)V", (, jlong h), h)
VOID(closeFolder, "(JZ)V", (, jlong h, jboolean z), h, z)

/* sending */
CALL(jlong, Long, getTransport, "(" S S S S ")J", (, jstring a, jstring b, jstring d, jstring e), a, b, d, e)
CALL(jlong, Long, createMessage, "(J)J", (, jlong h), h)
VOID(setMessageSubject, "(J" S ")V", (, jlong h, jstring a), h, a)
VOID(addMessageToRecipient, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(addMessageCCRecipient, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(addMessageBCCRecipient, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(addMessageFrom, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(setMessageReplyTo, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(setMessagePriority, "(JI)V", (, jlong h, jint i), h, i)
VOID(setMessageXHeader, "(J" S S ")V", (, jlong h, jstring a, jstring b), h, a, b)
VOID(setMessagePlainTextBody, "(J" S ")V", (, jlong h, jstring a), h, a)
VOID(setMessageHTMLBody, "(J" S ")V", (, jlong h, jstring a), h, a)
VOID(addMessageAttachment, "(J" S S S ")V", (, jlong h, jstring a, jstring b, jstring d), h, a, b, d)
VOID(addMessageInlineAttachment, "(J" S S S S ")V", (, jlong h, jstring a, jstring b, jstring d, jstring e), h, a, b, d, e)
VOID(sendMessage, "(J)V", (, jlong h), h)
VOID(closeTransport, "(J)V", (, jlong h), h)
