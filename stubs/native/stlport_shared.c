/* Stand-in for libstlport_shared.so, the C++ runtime library HhcApp loads before hhc-native; nothing here is used. */
int stlport_shared_stub(void) { return 0; }
