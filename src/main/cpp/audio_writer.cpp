// SKELETON: replaced by the native audio work
#include "native-lib.h"
bool writerOpen(const std::string &, int, int, int) { return false; }
int writerWrite(const std::string &, const float *, int) { return -1; }
void writerClose(const std::string &) {}
