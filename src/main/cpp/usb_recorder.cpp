// SKELETON: replaced by the capture work
#include "native-lib.h"
void recorderOnLoad(JavaVM *, JNIEnv *) {}
