/* Stand-in for libhhc-native.so, the native HART engine (DD interpreter + HART protocol): it simulates one transmitter. */
/*
 * Menu tree: position: label [id, type]   (types: MENU 0, VAR 1, METHOD 3, BITVALUE 6)
 * ROOT [1] "Main menu" (isInRoot, cursor starts here)
 *   0: Online      [2]  while online moveTo(0) enters DEVROOT, else an empty menu
 *   1: Device list [3]  0: <tag> [10, menu] (only while online) -> DEVROOT
 *   2: Offline     [4]  0: Tag  1: Date  2: PV unit  3: Damping (the same variables)
 * DEVROOT [10] "<tag>" (isInDeviceRoot; moveUp goes to ROOT)
 *   0: Process variables [11]  0: PV  1: AO  2: Percent range
 *   1: Device setup      [12]  0: Tag  1: Date  2: PV unit  3: Damping  4: Device status,
 *                              5..: one BITVALUE row [200 + bit] per set status bit (bit 0 first)
 *   2: Loop test [20, method]  3: Quick setup [21, method]  4: Select unit [22, method]
 * Variables (getIdByString name, id, MitVarType, handling):
 *   VAR_PV             100 FLOAT R, dynamic, trend 0..100 kPa (converted), unit = PV unit
 *   VAR_AO             101 FLOAT R, dynamic, "mA" (4 + 16 * PV% / 100, or fixed by the loop test)
 *   VAR_PERCENT_RANGE  102 FLOAT R, plain, "%"
 *   VAR_TAG            103 ASCII RW, size 8          VAR_DATE 104 DATE RW "yyyy-MM-dd"
 *   VAR_PV_UNIT        105 ENUMERATED RW {kPa, bar, psi}
 *   VAR_DAMPING        106 FLOAT RW, 0..32 "s"
 *   VAR_DEVICE_STATUS  107 BIT_ENUMERATED R, "0x%02X"; bits: 3 loop current fixed, 5 cold start
 *                      (set at start), 6 configuration changed (set by any write)
 * Menus and methods have names too (MENU_ROOT, METHOD_LOOP_TEST, ...).
 * setVar errors: 1 bad format, 2 out of range, 3 read-only, 4 unknown id.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>
#include <stdint.h>
#include <errno.h>
#include <time.h>
#include <locale.h>
#include <sys/stat.h>

enum { MENU = 0, VAR = 1, METHOD = 3, BITVALUE = 6 };
enum { T_FLOAT = 1, T_DATE = 4, T_BITENUM = 9, T_ENUM = 10, T_ASCII = 14 };
enum { ROOT = 1, M_ONLINE, M_DEVLIST, M_OFFLINE, DEVROOT = 10, M_PROC, M_SETUP,
       METH_LOOP = 20, METH_QUICK, METH_UNIT,
       V_PV = 100, V_AO, V_PCT, V_TAG, V_DATE, V_UNIT, V_DAMP, V_STATUS, BIT0 = 200 };
enum { K_NONE, K_BLE, K_BLE_SLAVE, K_USB, K_USB_SLAVE, K_UDP, K_REMOTE };
#define ST_FIXED   0x08
#define ST_COLD    0x20
#define ST_CHANGED 0x40
#define ADAPTER_SN "HA18060001"
#define DD_ID      "00E0A1"

typedef struct {
    int id, type;
    const char *name, *label, *help;
    int vt, rw, dyn, trend, ranged;
    const char *unit;
    double lo, hi;              /* write range, or trend range (kPa) for PV */
    int size;
} Item;

static const Item items[] = {
    {ROOT, MENU, "MENU_ROOT", "Main menu", "Online, device list and offline configuration"},
    {M_ONLINE, MENU, "MENU_ONLINE", "Online", "The connected device"},
    {M_DEVLIST, MENU, "MENU_DEVICE_LIST", "Device list", "Devices found on the loop"},
    {M_OFFLINE, MENU, "MENU_OFFLINE", "Offline", "Browse and edit the configuration offline"},
    {DEVROOT, MENU, "MENU_DEVICE_ROOT", NULL, "Pressure transmitter"},
    {M_PROC, MENU, "MENU_PROCESS_VARIABLES", "Process variables", "Measured values"},
    {M_SETUP, MENU, "MENU_DEVICE_SETUP", "Device setup", "Configuration and status"},
    {METH_LOOP, METHOD, "METHOD_LOOP_TEST", "Loop test", "Fix the loop current"},
    {METH_QUICK, METHOD, "METHOD_QUICK_SETUP", "Quick setup", "Set the tag"},
    {METH_UNIT, METHOD, "METHOD_SELECT_UNIT", "Select unit", "Choose the PV unit"},
    {V_PV, VAR, "VAR_PV", "PV", "Primary variable", T_FLOAT, 0, 1, 1, 0, NULL, 0, 100, 4},
    {V_AO, VAR, "VAR_AO", "AO", "Loop current", T_FLOAT, 0, 1, 0, 0, "mA", 0, 0, 4},
    {V_PCT, VAR, "VAR_PERCENT_RANGE", "Percent range", "PV in percent of range", T_FLOAT, 0, 0, 0, 0, "%", 0, 0, 4},
    {V_TAG, VAR, "VAR_TAG", "Tag", "Device tag", T_ASCII, 1, 0, 0, 0, "", 0, 0, 8},
    {V_DATE, VAR, "VAR_DATE", "Date", "Configuration date", T_DATE, 1, 0, 0, 0, "", 0, 0, 3},
    {V_UNIT, VAR, "VAR_PV_UNIT", "PV unit", "Unit of the PV", T_ENUM, 1, 0, 0, 0, "", 0, 0, 1},
    {V_DAMP, VAR, "VAR_DAMPING", "Damping", "PV damping time", T_FLOAT, 1, 0, 0, 1, "s", 0, 32, 4},
    {V_STATUS, VAR, "VAR_DEVICE_STATUS", "Device status", "Field device status", T_BITENUM, 0, 0, 0, 0, "", 0, 0, 1},
};
#define NITEMS ((int)(sizeof items / sizeof items[0]))

static const char *bits[8] = {"PV out of limits", "Non-PV out of limits", "Loop current saturated",
    "Loop current fixed", "More status available", "Cold start", "Configuration changed", "Device malfunction"};
static const char *units[3] = {"kPa", "bar", "psi"};
static const double ufac[3] = {1.0, 0.01, 0.1450377};   /* from kPa */

/* engine state, guarded by mx */
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static struct {
    char rtdir[512], udir[512], lang[32], sn[64];
    int role, debug;
    char tag[9];
    int y, m, d, unit, status;
    double damp, ao_fix;
    unsigned edited;
    int stack[8], depth;
    int kind, chan_open, online, busy, udp, ao_fixed;
    int mstep, msel;            /* loop test step waiting for a result, last selection */
    jobject slave;              /* adapter object of an open slave channel */
    pthread_t th;
    int th_live, gen;           /* worker runs while gen is unchanged */
} E = { .tag = "PT-101", .y = 2018, .m = 6, .d = 1, .damp = 1.0, .status = ST_COLD,
        .stack = {ROOT}, .depth = 1 };
#define L pthread_mutex_lock(&mx)
#define U pthread_mutex_unlock(&mx)
#define CUR (E.stack[E.depth - 1])

/* Java side, cached in JNI_OnLoad */
static JavaVM *jvm;
static jclass cNative, cItem, cWidget, cDlg, cString;
static jmethodID mMit, mBusy, mOnline, mScan, mUdp, mOpen, mLic, mNoLic, mCtor;
static jmethodID wMsg, wMsgL, wIn, wInL, wSel, wSelL, wVarL;
static jfieldID fMsgType, fId, fType, fLabel, fHelp, fUnit, fValue, fHandling;
static jobject widget;

/* ---- model helpers (call with mx held where they read E) ---- */

static const Item *find(int id)
{
    int i;
    for (i = 0; i < NITEMS; i++)
        if (items[i].id == id) return &items[i];
    return NULL;
}

static const Item *var(int id)
{
    const Item *it = find(id);
    return it && it->type == VAR ? it : NULL;
}

static int itemtype(int id)
{
    const Item *it = find(id);
    if (id >= BIT0 && id < BIT0 + 8) return BITVALUE;
    return it ? it->type : -1;
}

static const char *label(int id)
{
    const Item *it = find(id);
    if (id == DEVROOT) return E.tag;
    if (id >= BIT0 && id < BIT0 + 8) return bits[id - BIT0];
    return it ? it->label : "";
}

static const char *help(int id)
{
    const Item *it = find(id);
    if (id >= BIT0 && id < BIT0 + 8) return "Status bit set";
    return it ? it->help : "";
}

static const char *unit(int id)
{
    const Item *it = var(id);
    if (id == V_PV) return units[E.unit];
    return it ? it->unit : "";
}

static int list(int menu, int *out)
{
    int n = 0, i;
    switch (menu) {
    case ROOT: out[n++] = M_ONLINE; out[n++] = M_DEVLIST; out[n++] = M_OFFLINE; break;
    case M_DEVLIST: if (E.online) out[n++] = DEVROOT; break;
    case M_OFFLINE: for (i = V_TAG; i <= V_DAMP; i++) out[n++] = i; break;
    case DEVROOT: out[n++] = M_PROC; out[n++] = M_SETUP; out[n++] = METH_LOOP;
        out[n++] = METH_QUICK; out[n++] = METH_UNIT; break;
    case M_PROC: out[n++] = V_PV; out[n++] = V_AO; out[n++] = V_PCT; break;
    case M_SETUP:
        for (i = V_TAG; i <= V_STATUS; i++) out[n++] = i;
        for (i = 0; i < 8; i++) if (E.status >> i & 1) out[n++] = BIT0 + i;
        break;
    }
    return n;
}

/* locale-free "%.3f" */
static void fmt3(double v, char *b, size_t n)
{
    long long k = (long long)(v * 1000 + (v < 0 ? -0.5 : 0.5));
    unsigned long long a = k < 0 ? (unsigned long long)-k : (unsigned long long)k;
    snprintf(b, n, "%s%llu.%03llu", k < 0 ? "-" : "", a / 1000, a % 1000);
}

/* sine-like wave of period 2*pi without libm */
static double wave(double x)
{
    double p = x / 6.283185307179586, u;
    p -= (double)(long long)p;
    u = p < 0.5 ? p * 4 - 1 : 3 - p * 4;
    return u * (1.5 - 0.5 * u * u);
}

static double pv_kpa(void)
{
    static unsigned seq;
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return 50 + 20 * wave((t.tv_sec + t.tv_nsec / 1e9) / 5) + 0.002 * (seq++ % 5);
}

static void value(int id, char *b, size_t n)
{
    b[0] = 0;
    switch (id) {
    case V_PV: fmt3(pv_kpa() * ufac[E.unit], b, n); break;
    case V_AO: fmt3(E.ao_fixed ? E.ao_fix : 4 + 0.16 * pv_kpa(), b, n); break;
    case V_PCT: fmt3(pv_kpa(), b, n); break;
    case V_TAG: snprintf(b, n, "%s", E.tag); break;
    case V_DATE: snprintf(b, n, "%04d-%02d-%02d", E.y, E.m, E.d); break;
    case V_UNIT: snprintf(b, n, "%s", units[E.unit]); break;
    case V_DAMP: fmt3(E.damp, b, n); break;
    case V_STATUS: snprintf(b, n, "0x%02X", E.status); break;
    }
}

static int parse_num(const char *s, double *v)
{
    char b[64], *end, dp = *localeconv()->decimal_point, *p;
    if (strlen(s) >= sizeof b) return 1;
    strcpy(b, s);
    for (p = b; *p; p++)
        if (*p == '.') *p = dp;
    *v = strtod(b, &end);
    while (*end == ' ') end++;
    return end == b || *end || *v != *v;
}

static int parse_date(const char *s, int *y, int *m, int *d)
{
    int v[3] = {0, 0, 0}, len[3] = {0, 0, 0}, k = 0, mdays;
    for (; *s; s++) {
        if (*s == '-') { if (++k > 2) return 1; }
        else if (*s >= '0' && *s <= '9') { if (++len[k] > 4) return 1; v[k] = v[k] * 10 + *s - '0'; }
        else return 1;
    }
    if (k != 2 || len[0] != 4 || !len[1] || len[1] > 2 || !len[2] || len[2] > 2) return 1;
    mdays = v[1] == 2 ? 28 + (v[0] % 4 == 0 && (v[0] % 100 || v[0] % 400 == 0))
          : 30 + ((v[1] + (v[1] > 7)) & 1);
    if (v[1] < 1 || v[1] > 12 || v[2] < 1 || v[2] > mdays) return 1;
    if (v[0] < 1900 || v[0] > 2155) return 2;   /* HART date years */
    *y = v[0]; *m = v[1]; *d = v[2];
    return 0;
}

static int setvar(int id, const char *s, char *out, size_t n)
{
    const Item *it = var(id);
    double v;
    int i, y, m, d, r;
    if (!it) return 4;
    if (!it->rw) return 3;
    switch (it->vt) {
    case T_FLOAT:
        if (parse_num(s, &v)) return 1;
        if (v < it->lo || v > it->hi) return 2;
        E.damp = v;
        break;
    case T_ENUM:
        if (*s && strspn(s, "0123456789") == strlen(s)) {
            if (strlen(s) > 3 || (i = atoi(s)) > 2) return 2;
        } else {
            for (i = 0; i < 3 && strcasecmp(s, units[i]); i++) ;
            if (i == 3) return 1;
        }
        E.unit = i;
        break;
    case T_DATE:
        if ((r = parse_date(s, &y, &m, &d))) return r;
        E.y = y; E.m = m; E.d = d;
        break;
    case T_ASCII:
        for (i = 0; s[i]; i++)
            if (s[i] < 0x20 || s[i] > 0x7e) return 1;
        if (i > it->size) return 2;
        strcpy(E.tag, s);
        break;
    default:
        return 3;
    }
    E.edited |= 1u << (id - V_PV);
    E.status |= ST_CHANGED;
    value(id, out, n);
    return 0;
}

/* append "yyyy-MM-dd HH:mm:ss text" to <userDir>/log/<file> */
static int append(const char *file, const char *text)
{
    char path[600], ts[32];
    time_t t = time(NULL);
    struct tm tm;
    FILE *f;
    L;
    snprintf(path, sizeof path, "%s", E.udir);
    U;
    if (!path[0]) return -1;
    mkdir(path, 0777);
    strcat(path, "/log");
    mkdir(path, 0777);
    strcat(path, "/");
    strncat(path, file, sizeof path - strlen(path) - 1);
    if (!(f = fopen(path, "a"))) return -1;
    localtime_r(&t, &tm);
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", &tm);
    fprintf(f, "%s %s\n", ts, text);
    fclose(f);
    return 0;
}

/* ---- JNI helpers ---- */

static int check(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jstring S(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

static void jstr(JNIEnv *env, jstring js, char *b, size_t n)
{
    const char *p;
    b[0] = 0;
    if (!js || !(p = (*env)->GetStringUTFChars(env, js, NULL))) { check(env); return; }
    snprintf(b, n, "%s", p);
    (*env)->ReleaseStringUTFChars(env, js, p);
}

static jobjectArray strarr(JNIEnv *env, const char **v, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, cString, NULL);
    int i;
    for (i = 0; a && i < n; i++) {
        jstring s = S(env, v[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

/* HhcNative static void callbacks */
static void vcall(JNIEnv *env, jmethodID m, va_list ap)
{
    if (!cNative || !m) return;
    (*env)->CallStaticVoidMethodV(env, cNative, m, ap);
    check(env);
}

static void jcall(JNIEnv *env, jmethodID m, ...)
{
    va_list ap;
    va_start(ap, m);
    vcall(env, m, ap);
    va_end(ap);
}

/* MyWidget instance calls; non-zero if Java threw or there is no widget */
static int wcall(JNIEnv *env, jmethodID m, ...)
{
    va_list ap;
    if (!widget || !m) return 1;
    va_start(ap, m);
    (*env)->CallVoidMethodV(env, widget, m, ap);
    va_end(ap);
    return check(env);
}

static void slave_state(JNIEnv *env, jobject o, int st)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, "slaveStateChange", "(I)V");
    if (m) (*env)->CallVoidMethod(env, o, m, st);
    check(env);
    (*env)->DeleteLocalRef(env, c);
}

static jclass gclass(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name), g;
    if (!c) { check(env); return NULL; }
    g = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return g;
}

static jmethodID mid(JNIEnv *env, jclass c, int stat, const char *n, const char *sig)
{
    jmethodID m;
    if (!c) return NULL;
    m = stat ? (*env)->GetStaticMethodID(env, c, n, sig) : (*env)->GetMethodID(env, c, n, sig);
    if (!m) check(env);
    return m;
}

static jfieldID fid(JNIEnv *env, jclass c, const char *n, const char *sig)
{
    jfieldID f;
    if (!c) return NULL;
    f = (*env)->GetFieldID(env, c, n, sig);
    if (!f) check(env);
    return f;
}

#define STR "Ljava/lang/String;"
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    cString = gclass(env, "java/lang/String");
    cNative = gclass(env, "com/quamevan/hhc/HhcNative");
    cItem = gclass(env, "com/quamevan/hhc/DdMenuItem");
    cWidget = gclass(env, "com/quamevan/hhc/MyWidget");
    cDlg = gclass(env, "com/quamevan/hhc/MyWidget$DialogType");
    mMit = mid(env, cNative, 1, "notifyMitUpdate", "(I)V");
    mBusy = mid(env, cNative, 1, "notifyHartBusyStateChange", "(Z)V");
    mOnline = mid(env, cNative, 1, "notifyHartOnlineStateChange", "(Z)V");
    mScan = mid(env, cNative, 1, "notifyHartScanStateChange", "(ZI)V");
    mUdp = mid(env, cNative, 1, "notifyHartL2UdpChannelStateChange", "(II)V");
    mOpen = mid(env, cNative, 1, "notifyHartL2ChannelOpenStateChange", "(Z)V");
    mLic = mid(env, cNative, 1, "checkDdLicense", "(" STR ")Z");
    mNoLic = mid(env, cNative, 1, "notifyHartNoLicense", "()V");
    mCtor = mid(env, cItem, 0, "<init>", "()V");
    fId = fid(env, cItem, "id", "I");
    fType = fid(env, cItem, "type", "I");
    fLabel = fid(env, cItem, "label", STR);
    fHelp = fid(env, cItem, "help", STR);
    fUnit = fid(env, cItem, "unit", STR);
    fValue = fid(env, cItem, "value", STR);
    fHandling = fid(env, cItem, "handling", "I");
    wMsg = mid(env, cWidget, 0, "messageBox", "(" STR "Lcom/quamevan/hhc/MyWidget$DialogType;)V");
    wMsgL = mid(env, cWidget, 0, "messageBox4Lua", "(" STR "IZ)V");
    wIn = mid(env, cWidget, 0, "inputBox", "(" STR STR "I" STR ")V");
    wInL = mid(env, cWidget, 0, "inputBox4Lua", "(" STR STR "I" STR ")V");
    wSel = mid(env, cWidget, 0, "selectBox", "(" STR "I)V");
    wSelL = mid(env, cWidget, 0, "selectBox4Lua", "(" STR "[" STR ")V");
    wVarL = mid(env, cWidget, 0, "setVarDialogFromLua", "(" STR "I)V");
    if (cDlg && !(fMsgType = (*env)->GetStaticFieldID(env, cDlg, "MESSAGE", "Lcom/quamevan/hhc/MyWidget$DialogType;")))
        check(env);
    return JNI_VERSION_1_6;
}

/* ---- engine worker: channel open, scan, online, PV/AO polling ---- */

/* sleeps ms; 0 if the worker was stopped meanwhile */
static int nap(int g, int ms)
{
    struct timespec ts;
    int r;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += ms / 1000;
    ts.tv_nsec += (ms % 1000) * 1000000L;
    if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
    L;
    while (E.gen == g && pthread_cond_timedwait(&cv, &mx, &ts) != ETIMEDOUT) ;
    r = E.gen == g;
    U;
    return r;
}

/* sets *field = v if still live, then calls back; 0 if stopped */
static int wset(JNIEnv *env, int g, int *field, int v, jmethodID m, ...)
{
    va_list ap;
    int r;
    L;
    if ((r = E.gen == g) && field) *field = v;
    U;
    if (!r) return 0;
    va_start(ap, m);
    vcall(env, m, ap);
    va_end(ap);
    return 1;
}

static int license(JNIEnv *env)
{
    jstring s;
    jboolean r;
    if (!cNative || !mLic) return 0;
    s = S(env, DD_ID);
    r = (*env)->CallStaticBooleanMethod(env, cNative, mLic, s);
    if (check(env)) r = JNI_FALSE;
    (*env)->DeleteLocalRef(env, s);
    return r;
}

static void master(JNIEnv *env, int g, int kind)
{
    int udp = kind == K_UDP, ok;
    if (udp && (!wset(env, g, &E.udp, 2, mUdp, 2, 0) || !nap(g, 200))) return;
    if (!wset(env, g, &E.chan_open, 1, mOpen, JNI_TRUE)) return;
    if (udp && !wset(env, g, &E.udp, 1, mUdp, 1, 0)) return;
    if (!nap(g, 200) || !wset(env, g, &E.busy, 1, mBusy, JNI_TRUE)) return;
    if (!nap(g, 200) || !wset(env, g, NULL, 0, mScan, JNI_TRUE, 0)) return;
    if (!nap(g, 200) || !wset(env, g, NULL, 0, mScan, JNI_FALSE, 0)) return;
    ok = license(env);
    L;
    if (E.gen != g) { U; return; }
    if (ok) {
        E.online = 1;
        E.depth = 2; E.stack[0] = ROOT; E.stack[1] = DEVROOT;
    } else {
        if (!udp) E.kind = K_NONE;  /* a Wi-Fi adapter stays joined and keeps answering its info */
        E.chan_open = 0; E.busy = 0;
    }
    U;
    if (!ok) {
        if (wset(env, g, NULL, 0, mNoLic) && wset(env, g, NULL, 0, mOnline, JNI_FALSE) && wset(env, g, NULL, 0, mOpen, JNI_FALSE))
            wset(env, g, NULL, 0, mBusy, JNI_FALSE);
        return;
    }
    if (!wset(env, g, NULL, 0, mOnline, JNI_TRUE) || !wset(env, g, NULL, 0, mMit, DEVROOT)
        || !wset(env, g, NULL, 0, mMit, V_PV) || !wset(env, g, NULL, 0, mMit, V_AO)
        || !wset(env, g, &E.busy, 0, mBusy, JNI_FALSE)) return;
    while (nap(g, 1000) && wset(env, g, NULL, 0, mMit, V_PV) && wset(env, g, NULL, 0, mMit, V_AO)) ;
}

static void *worker(void *arg)
{
    int g = (int)((intptr_t)arg / 8), kind = (int)((intptr_t)arg % 8);
    JNIEnv *env;
    jobject sl;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "hhc-engine", NULL};
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &aa) != JNI_OK) return NULL;
    if (kind == K_BLE_SLAVE || kind == K_USB_SLAVE) {
        /* the relay server answers; no peer ever comes */
        L; sl = E.gen == g ? E.slave : NULL; U;
        if (sl) slave_state(env, sl, 1);
        if (sl && nap(g, 300)) slave_state(env, sl, 2);
    } else if (kind == K_REMOTE) {
        /* the relay refuses: adapter offline */
        if (wset(env, g, &E.udp, 2, mUdp, 2, 0) && nap(g, 200))
            wset(env, g, &E.udp, 3, mUdp, 3, 2);
    } else {
        master(env, g, kind);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stop_worker(void)
{
    pthread_t th;
    int was;
    L;
    E.gen++;
    pthread_cond_broadcast(&cv);
    was = E.th_live; th = E.th; E.th_live = 0;
    U;
    if (!was) return;
    if (pthread_equal(th, pthread_self())) pthread_detach(th);   /* closed from a callback on the worker */
    else pthread_join(th, NULL);
}

/* closes the channel if it is of kind a or b */
static void do_close(JNIEnv *env, int a, int b)
{
    int k, busy;
    jobject sl;
    L; k = E.kind; U;
    if (k == K_NONE || (k != a && k != b)) return;
    stop_worker();
    L;
    busy = E.busy; sl = E.slave;
    E.slave = NULL; E.kind = K_NONE;
    E.online = E.chan_open = E.udp = E.busy = E.mstep = E.ao_fixed = 0;
    E.status &= ~ST_FIXED;
    E.depth = 1; E.stack[0] = ROOT;
    U;
    if (sl) {
        slave_state(env, sl, 0);
        (*env)->DeleteGlobalRef(env, sl);
    }
    if (busy) jcall(env, mBusy, JNI_FALSE);
    jcall(env, mOnline, JNI_FALSE);
    if (k == K_UDP || k == K_REMOTE) jcall(env, mUdp, 0, 0);
    jcall(env, mOpen, JNI_FALSE);
    jcall(env, mMit, ROOT);
}

static jint do_open(JNIEnv *env, int kind, jobject slave, const char *sn)
{
    int k, r;
    jobject sl = slave ? (*env)->NewGlobalRef(env, slave) : NULL;
    L; k = E.kind; U;
    do_close(env, k, k);
    stop_worker();      /* joins a worker that already ended */
    L;
    E.kind = kind; E.slave = sl;
    snprintf(E.sn, sizeof E.sn, "%s", sn);
    r = pthread_create(&E.th, NULL, worker, (void *)(intptr_t)(E.gen * 8 + kind));
    E.th_live = r == 0;
    U;
    return r ? -1 : 0;
}

/* ---- methods (run on the Java main thread, driven by MyWidget results) ---- */

static void msgbox(JNIEnv *env, const char *msg)
{
    jobject t;
    jstring s;
    if (!cDlg || !fMsgType || !widget) return;
    t = (*env)->GetStaticObjectField(env, cDlg, fMsgType);
    s = S(env, msg);
    wcall(env, wMsg, s, t);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, t);
}

/* ends the loop test (releases the AO fix); msg NULL: quietly, only if still at step */
static void loop_end(JNIEnv *env, const char *msg, int step)
{
    L;
    if (!msg && E.mstep != step) { U; return; }
    E.mstep = 0; E.ao_fixed = 0; E.status &= ~ST_FIXED;
    U;
    jcall(env, mMit, V_AO);
    if (msg) msgbox(env, msg);
}

static void run_method(JNIEnv *env, int id)
{
    char tag[16];
    jstring a, b, c;
    L; snprintf(tag, sizeof tag, "%s", E.tag); U;
    if (id == METH_LOOP) {
        L; E.mstep = 1; E.msel = -1; U;
        a = S(env, "Loop test: the loop current will be fixed. Continue?");
        if (wcall(env, wMsgL, a, 1, JNI_TRUE)) loop_end(env, NULL, 1);
    } else if (id == METH_QUICK) {
        a = S(env, "Tag"); b = S(env, "Enter the tag"); c = S(env, tag);
        wcall(env, wIn, a, b, V_TAG, c);
    } else if (id == METH_UNIT) {
        wcall(env, wSel, S(env, "PV unit"), V_UNIT);
    }
}

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_MyWidget_initJniEnv(JNIEnv *env, jobject thiz)
{
    jobject old = widget;
    widget = (*env)->NewGlobalRef(env, thiz);
    if (old) (*env)->DeleteGlobalRef(env, old);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_MyWidget_setSelectResult(JNIEnv *env, jobject thiz, jint sel)
{
    L; E.msel = sel; U;
    return 0;
}

/* action: OK 0, CANCEL 1, WAITING -1 */
JNIEXPORT jint JNICALL Java_com_quamevan_hhc_MyWidget_setActionResult(JNIEnv *env, jobject thiz, jint action)
{
    static const char *cur[3] = {"4 mA", "12 mA", "20 mA"};
    int step, ok;
    char damp[32];
    L;
    step = E.mstep;
    ok = action == 0 && (step != 2 || (E.msel >= 0 && E.msel < 3));
    if (step && ok && step < 5) E.mstep = step + 1;
    if (step == 2 && ok) { E.ao_fixed = 1; E.ao_fix = 4 + 8 * E.msel; E.status |= ST_FIXED; }
    fmt3(E.damp, damp, sizeof damp);
    U;
    if (!step) return 1;
    if (!ok) { loop_end(env, "Loop test aborted", step); return 0; }
    switch (step) {
    case 1:
        if (wcall(env, wSelL, S(env, "Choose the loop current"), strarr(env, cur, 3))) loop_end(env, NULL, 2);
        break;
    case 2:
        jcall(env, mMit, V_AO);
        if (wcall(env, wInL, S(env, "Damping"), S(env, "Enter damping for the test"), V_DAMP, S(env, damp)))
            loop_end(env, NULL, 3);
        break;
    case 3:
        if (wcall(env, wVarL, S(env, "Choose the PV unit"), V_UNIT)) loop_end(env, NULL, 4);
        break;
    case 4:
        if (wcall(env, wVarL, S(env, "Confirm the configuration date"), V_DATE)) loop_end(env, NULL, 5);
        break;
    default:
        loop_end(env, "Loop test finished", step);
    }
    return 0;
}

/* ---- HhcNative ---- */
#define NAT(ret, name) JNIEXPORT ret JNICALL Java_com_quamevan_hhc_HhcNative_##name

NAT(jint, initHhc)(JNIEnv *env, jclass c, jstring rt, jstring ud)
{
    char r[512], u[512], p[600];
    jstr(env, rt, r, sizeof r);
    jstr(env, ud, u, sizeof u);
    L; strcpy(E.rtdir, r); strcpy(E.udir, u); U;
    if (!u[0]) return -1;
    mkdir(u, 0777);
    snprintf(p, sizeof p, "%s/log", u);
    mkdir(p, 0777);
    return 0;
}

NAT(jint, setRole)(JNIEnv *env, jclass c, jint role) { L; E.role = role; U; return 0; }
NAT(jint, setDebugMode)(JNIEnv *env, jclass c, jboolean on) { L; E.debug = on; U; return 0; }

NAT(jint, setLang)(JNIEnv *env, jclass c, jstring lang)
{
    char b[32];
    jstr(env, lang, b, sizeof b);
    L; strcpy(E.lang, b); U;
    return 0;
}

NAT(jint, moveTo)(JNIEnv *env, jclass c, jint pos)
{
    int ids[16], n, id, t, target = 0;
    L;
    n = list(CUR, ids);
    if (pos < 0 || pos >= n) { U; return 1; }
    id = ids[pos];
    t = itemtype(id);
    if (t == MENU) {
        target = CUR == ROOT && id == M_ONLINE && E.online ? DEVROOT : id;
        if (target == DEVROOT) E.depth = 1;
        if (E.depth < 8) E.stack[E.depth++] = target;
    }
    U;
    if (t == MENU) jcall(env, mMit, target);
    else if (t == METHOD) run_method(env, id);
    else return 2;
    return 0;
}

NAT(jint, moveUp)(JNIEnv *env, jclass c)
{
    int cur;
    L;
    if (E.depth <= 1) { U; return 1; }
    E.depth--;
    cur = CUR;
    U;
    jcall(env, mMit, cur);
    return 0;
}

NAT(jint, moveToRoot)(JNIEnv *env, jclass c)
{
    L; E.depth = 1; E.stack[0] = ROOT; U;
    jcall(env, mMit, ROOT);
    return 0;
}

NAT(jint, setVar)(JNIEnv *env, jclass c, jint id, jstring js)
{
    char s[256], out[64], line[128];
    int r;
    jstr(env, js, s, sizeof s);
    L; r = setvar(id, s, out, sizeof out); U;
    if (r) return r;
    snprintf(line, sizeof line, "%s=%s", find(id)->label, out);
    append("op.log", line);
    jcall(env, mMit, id);
    if (id == V_UNIT) jcall(env, mMit, V_PV);
    return 0;
}

#define BOOLGET(name, expr) \
    NAT(jboolean, name)(JNIEnv *env, jclass c) { jboolean r; L; r = (expr) ? JNI_TRUE : JNI_FALSE; U; return r; }
BOOLGET(isConnected, E.chan_open)
BOOLGET(isOnlineMode, E.online)
BOOLGET(isInRoot, CUR == ROOT)
BOOLGET(isInDeviceRoot, CUR == DEVROOT)
BOOLGET(getBusyState, E.busy)

#define VARBOOL(name, expr) \
    NAT(jboolean, name)(JNIEnv *env, jclass c, jint id) { const Item *it = var(id); jboolean r; \
        L; r = it && (expr) ? JNI_TRUE : JNI_FALSE; U; return r; }
VARBOOL(doesVarSupportTrend, it->trend)
VARBOOL(isVarEdited, E.edited >> (id - V_PV) & 1)
VARBOOL(isVarDynamic, it->dyn)
VARBOOL(isVarWritable, it->rw)
VARBOOL(isVarInited, 1)
VARBOOL(getLicenseControl, 0)

NAT(jstring, getOnlineDdId)(JNIEnv *env, jclass c)
{
    int on;
    L; on = E.online; U;
    return S(env, on ? DD_ID : "");
}

NAT(jint, getVarSize)(JNIEnv *env, jclass c, jint id) { const Item *it = var(id); return it ? it->size : 0; }
NAT(jint, getVarType)(JNIEnv *env, jclass c, jint id) { const Item *it = var(id); return it ? it->vt : -1; }
NAT(jint, getItemType)(JNIEnv *env, jclass c, jint id) { return itemtype(id); }

NAT(jstring, getVarDecimalFormat)(JNIEnv *env, jclass c, jint id)
{
    const Item *it = var(id);
    return S(env, it && it->vt == T_FLOAT ? "%.3f" : "");
}

#define STRGET(name, expr) \
    NAT(jstring, name)(JNIEnv *env, jclass c, jint id) { char b[128]; L; snprintf(b, sizeof b, "%s", expr); U; return S(env, b); }
STRGET(getVarUnit, unit(id))
STRGET(getLabel, label(id))
STRGET(getHelp, help(id))

NAT(jstring, getVarValue)(JNIEnv *env, jclass c, jint id)
{
    char b[64];
    L; value(id, b, sizeof b); U;
    return S(env, b);
}

NAT(jstring, getVarRange)(JNIEnv *env, jclass c, jint id)
{
    const Item *it = var(id);
    char lo[32], hi[32], b[80] = "";
    if (it && it->ranged) {
        fmt3(it->lo, lo, sizeof lo);
        fmt3(it->hi, hi, sizeof hi);
        snprintf(b, sizeof b, "%s ~ %s", lo, hi);
    }
    return S(env, b);
}

NAT(jint, getVarTrendRange)(JNIEnv *env, jclass c, jint id, jobject r)
{
    const Item *it = var(id);
    jclass rc;
    jfieldID lo, hi;
    double f;
    if (!it || !it->trend || !r) return 1;
    L; f = ufac[E.unit]; U;
    rc = (*env)->GetObjectClass(env, r);
    lo = fid(env, rc, "lowerRange", "F");
    hi = fid(env, rc, "upperRange", "F");
    (*env)->DeleteLocalRef(env, rc);
    if (!lo || !hi) return 1;
    (*env)->SetFloatField(env, r, lo, (jfloat)(it->lo * f));
    (*env)->SetFloatField(env, r, hi, (jfloat)(it->hi * f));
    return 0;
}

NAT(jint, getVarEnumIndex)(JNIEnv *env, jclass c, jint id)
{
    int r;
    L; r = id == V_UNIT ? E.unit : -1; U;
    return r;
}

NAT(jobjectArray, getVarEnumStrings)(JNIEnv *env, jclass c, jint id)
{
    if (id == V_UNIT) return strarr(env, units, 3);
    if (id == V_STATUS) return strarr(env, bits, 8);
    return strarr(env, NULL, 0);
}

NAT(jint, getCursorId)(JNIEnv *env, jclass c) { int r; L; r = CUR; U; return r; }

NAT(jobjectArray, getMenuItems)(JNIEnv *env, jclass c)
{
    struct { int id, type, rw; char label[64], help[96], unit[16], val[64]; } row[16];
    int ids[16], n, i;
    jobjectArray a;
    L;
    n = list(CUR, ids);
    for (i = 0; i < n; i++) {
        const Item *it = var(ids[i]);
        row[i].id = ids[i];
        row[i].type = itemtype(ids[i]);
        row[i].rw = it ? it->rw : 0;
        snprintf(row[i].label, sizeof row[i].label, "%s", label(ids[i]));
        snprintf(row[i].help, sizeof row[i].help, "%s", help(ids[i]));
        snprintf(row[i].unit, sizeof row[i].unit, "%s", unit(ids[i]));
        value(ids[i], row[i].val, sizeof row[i].val);
    }
    U;
    if (!cItem || !mCtor || !(a = (*env)->NewObjectArray(env, n, cItem, NULL))) { check(env); return NULL; }
    for (i = 0; i < n; i++) {
        jobject o = (*env)->NewObject(env, cItem, mCtor);
        jstring s[4];
        int k;
        if (!o) { check(env); break; }
        s[0] = S(env, row[i].label); s[1] = S(env, row[i].help);
        s[2] = S(env, row[i].unit); s[3] = S(env, row[i].val);
        (*env)->SetIntField(env, o, fId, row[i].id);
        (*env)->SetIntField(env, o, fType, row[i].type);
        (*env)->SetIntField(env, o, fHandling, row[i].rw);
        (*env)->SetObjectField(env, o, fLabel, s[0]);
        (*env)->SetObjectField(env, o, fHelp, s[1]);
        (*env)->SetObjectField(env, o, fUnit, s[2]);
        (*env)->SetObjectField(env, o, fValue, s[3]);
        (*env)->SetObjectArrayElement(env, a, i, o);
        for (k = 0; k < 4; k++) (*env)->DeleteLocalRef(env, s[k]);
        (*env)->DeleteLocalRef(env, o);
    }
    return a;
}

NAT(jobjectArray, getPath)(JNIEnv *env, jclass c)
{
    char lab[8][64];
    const char *p[8];
    int n, i;
    L;
    n = E.depth;
    for (i = 0; i < n; i++) {
        snprintf(lab[i], sizeof lab[i], "%s", label(E.stack[i]));
        p[i] = lab[i];
    }
    U;
    return strarr(env, p, n);
}

NAT(jint, getIdByString)(JNIEnv *env, jclass c, jstring js)
{
    char b[64];
    int i;
    jstr(env, js, b, sizeof b);
    for (i = 0; i < NITEMS; i++)
        if (!strcmp(b, items[i].name)) return items[i].id;
    return -1;
}

NAT(jstring, getIdString)(JNIEnv *env, jclass c, jint id)
{
    const Item *it = find(id);
    return S(env, it ? it->name : "");
}

NAT(jint, log)(JNIEnv *env, jclass c, jstring msg)
{
    char b[1024];
    jstr(env, msg, b, sizeof b);
    return append("debug.log", b);
}

/* ---- adapters ---- */

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_bleAdapter_BleAdapter_hartL2BleOpenMaster(JNIEnv *env, jobject o)
{ return do_open(env, K_BLE, NULL, ""); }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_bleAdapter_BleAdapter_hartL2BleOpenSlave(JNIEnv *env, jobject o,
    jstring server, jstring serial, jstring msg)
{ return do_open(env, K_BLE_SLAVE, o, ""); }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_bleAdapter_BleAdapter_hartL2BleClose(JNIEnv *env, jobject o)
{ do_close(env, K_BLE, K_BLE_SLAVE); return 0; }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_usbAdapter_UsbAdapter_hartL2OtgOpenMaster(JNIEnv *env, jobject o)
{ return do_open(env, K_USB, NULL, ""); }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_usbAdapter_UsbAdapter_hartL2OtgOpenSlave(JNIEnv *env, jobject o,
    jstring server, jstring adapterId, jstring user)
{ return do_open(env, K_USB_SLAVE, o, ""); }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_usbAdapter_UsbAdapter_hartL2OtgClose(JNIEnv *env, jobject o)
{ do_close(env, K_USB, K_USB_SLAVE); return 0; }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_wifiAdapter_UdpHartChannel_connectToLocal(JNIEnv *env, jclass c, jstring ip)
{ return do_open(env, K_UDP, NULL, ADAPTER_SN); }

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_wifiAdapter_UdpHartChannel_connectToRemote(JNIEnv *env, jclass c,
    jstring sn, jstring pair)
{
    char b[64];
    jstr(env, sn, b, sizeof b);
    return do_open(env, K_REMOTE, NULL, b);
}

JNIEXPORT jint JNICALL Java_com_quamevan_hhc_wifiAdapter_UdpHartChannel_connectToNull(JNIEnv *env, jclass c)
{ do_close(env, K_UDP, K_REMOTE); return 0; }

JNIEXPORT jstring JNICALL Java_com_quamevan_hhc_wifiAdapter_UdpHartChannel_getAdapterId(JNIEnv *env, jclass c)
{
    char b[64] = "";
    L; if (E.kind == K_UDP || E.kind == K_REMOTE) strcpy(b, E.sn); U;
    return S(env, b);
}

JNIEXPORT jstring JNICALL Java_com_quamevan_hhc_wifiAdapter_WifiAdapterOm_getAdapterInfo(JNIEnv *env, jobject o)
{
    char b[160] = "";
    L;
    if (E.kind == K_UDP && E.udp == 1)
        snprintf(b, sizeof b, "{\"hwVersionName\":\"HW1.0\",\"versionName\":\"V1.2\",\"versionCode\":12,\"sn\":\"%s\"}", E.sn);
    U;
    return S(env, b);
}
