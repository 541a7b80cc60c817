// SKELETON: replaced by the native audio work
#include "native-lib.h"
void extractorOnLoad(JNIEnv *) {}
