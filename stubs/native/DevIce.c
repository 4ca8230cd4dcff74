/*
 * STAND-IN for the card driver library "DevIce" (JNI side of nxm.ice.lib.DevIce), for machines
 * without the ICE/PIC card. It simulates one card per DEVNO:
 *  - keys: a store per (channel,key), plus fixed keys (CTYPE, PTYPE/PINDEX from the OPORT/IPORT of
 *    the device string, CBUFSZ 65536, TCMODE from TC=<name>, 129 = card memory base);
 *  - a 64 KB flash image (setKey/getKey with key 0x8000+offset);
 *  - memory maps in process memory: "physical" addresses are offsets into one reserved region of
 *    process memory, so a map's vaddr is a plain process address (the scheme of nxm.sys.lib.Native);
 *  - DMA output ports (ioPort, dmaSetup, dmaFunc/dmaFuncX) that consume their ring at the set rate,
 *    computed from the elapsed time whenever the host asks, and append what they played to a capture
 *    file named by CAPTURE=<path> in the device string (default pic<devno>_<port>.cap, truncated
 *    when the port is set up);
 *  - time codes (tc) from the played sample count, the sample delta and the TCOFF key;
 *  - cvt12 (12-bit unpacking, same layout as DevIce.unpack12xxx).
 * The calls pass (channel, key) in the first two parameters, whatever DevIce.java names them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <math.h>
#include <time.h>
#include <pthread.h>
#include <sys/mman.h>

#define NCARD 16
#define NPORT 16
#define NKEY  512
#define FLASHSZ 65536
#define CBUFSZ  65536
#define PGSZ    8192LL
#define CARDMEM 0x100000000LL          /* physical base of the card memory (key 129) */

typedef struct { int chan, key, rawlen; double d; long long l; unsigned char raw[24]; } kv_t;

typedef struct {
  int used, type, index, bps, oneshot, running;
  void *owner;
  double rate, t0;
  long long played0, played, ring_bytes;
  unsigned char *ring;
  FILE *cap;
} port_t;

typedef struct {
  int devno, ctype, nkeys;
  unsigned char flash[FLASHSZ];
  port_t ports[NPORT];
  kv_t keys[NKEY];
} card_t;

typedef struct { card_t *card; int ptype, pindex; char cfg[1024]; } handle_t;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static card_t *cards[NCARD];
static unsigned char *g_base;           /* process address of physical address 0 */
static long long g_size, g_next;        /* reserved size, next free DMA allocation */

static const char *cardList[] = {"ICEPIC1","ICEPIC2","ICEPIC3","ICEPIC4","ICEPIC5","ICEPIC6",
  "ICEPIC7","ICEPIC8","ICEMBT3","ICEMBT4","ICEMBT2","ICESLIC3","ICENIC",0};
static const char *ioptList[] = {"STREAM","LINK","MODULE","TUNER","INTERNAL","EXTERNAL","CORE",
  "MCORE","TBANK","CBANK",0};
static const char *tcmodeList[] = {"CPU","ZTC","SDN","SMS","DTL","IRB","SDDS","ICE","VRT","FILE",0};
static const struct { const char *name; int key; } keyNames[] = {
{"RATE",1}, {"FREQ",2}, {"DEC",3}, {"GAIN",4}, {"OVSR",5}, {"FRAME",6}, {"ALG",7}, {"FEED",8}, {"TCOFF",9},
{"FLAG",10}, {"SWAP",11}, {"CHAIN",12}, {"RATIO",13}, {"MCFG",14}, {"BREAK",15}, {"CHAN",16}, {"ACTIVE",17},
{"DELAY",18}, {"PKTLEN",19}, {"DFREQ",20}, {"FRAMEDEC",28}, {"PRCCLK",21}, {"IOCCLK",22}, {"ICLK",23},
{"CCLK",24}, {"MCLK",25}, {"PCLK",26}, {"TUNCLK",27}, {"CLKI",31}, {"MSBI",32}, {"BIT",33}, {"BITS",34},
{"CLKDLY",35}, {"ATCCALIB",36}, {"NODMA",37}, {"TODO",38}, {"GAP",39}, {"FLGBSET",41}, {"FLGBCLR",42},
{"TFLGBSET",43}, {"TFLGBCLR",44}, {"NFREQ",51}, {"NDEC",52}, {"HUNG",53}, {"CRC32",54}, {"SEQERR",55},
{"SEQFILL",56}, {"PKTHDR",57}, {"NRATIO",58}, {"INBYTE",59}, {"INBYTE_W64",60}, {"RFFREQ",61}, {"RFGAIN",62},
{"RFBW",63}, {"RFOPTS",64}, {"RFATTN",65}, {"RFPWR",66}, {"RFAIS",67}, {"RFCAIS",68}, {"TCXO",69},
{"AGCTC",70}, {"MCORES",79}, {"AGCCF",71}, {"MGAIN",72}, {"MFREQ",73}, {"NTPOFF",74}, {"GPS",75},
{"SYSMON",76}, {"GPSMODE",77}, {"LOG",78}, {"NFGAIN",81}, {"CTYPE",101}, {"PTYPE",102}, {"PINDEX",103},
{"MTYPE",104}, {"MREV",105}, {"TEMP",106}, {"CHNS",107}, {"CPC",108}, {"STATUS",109}, {"VERSION",110},
{"MCHNS",111}, {"CBUFSZ",112}, {"IOCTYPE",113}, {"TINC",114}, {"DRIVER",115}, {"TCMODE",116}, {"IDCODE",117},
{"UIDCODE",118}, {"USER1",119}, {"USER2",120}, {"PMSTAT",121}, {"BSCAN",122}, {"PMTYPE",125}, {"PMCODE",126},
{"CONFIG",127}, {"DETECT",128}, {"QALLOC",129}, {"VERBOSE",130}, {"RSTIME",131}, {"TPOE",132}, {"ROUTE",133},
{"TIMEOUT",134}, {"PMHBT",135}, {"GCHIP",136}, {"JTAGPORT",137}, {"FPGAREV",138}, {"FPGASIG",139},
{"TPD",140}, {"TPDX",141}, {"RMPL",142}, {"WMPL",143}, {"ROUTF",144}, {"DMACHK",145}, {"DMAOFF",146},
{"STATE",147}, {"DUMP",148}, {"MBITS",149}, {"TPSR",150}, {"MPCIO",151}, {"CUID",152}, {"EMT",153},
{"EYESCAN",154}, {"ADLM",155}, {"NAME",156}, {"HWREV",157}, {"EVCNT",158}, {"RTCLK",159}, {"MGTDUMP",160},
{"DRVFLG",161}, {"DCSBN",162}, {"CLKSTAT",163}, {"MTOFF",164}, {"ENABLE",165}, {"SPEEDS",166},
{"FPGADSG",167}, {"ROUTIOS",168}, {"DSGTYPE",169}, {"NVME",170}, {"NIOP",171}, {"NVMS",172}, {"NIOS",173},
{"MTYPE1",191}, {"MTYPE2",192}, {"MREV1",193}, {"MREV2",194}, {"PMTYPE1",195}, {"PMTYPE2",196},
{"PM1CODE",197}, {"PM2CODE",198}, {"PMINDEX",199}, {"PCICLK",201}, {"PCIBUS",202}, {"PCIBW",203},
{"PCIREV",204}, {"PFIFO",205}, {"AFIFO",206}, {"PCINACK",207}, {"PCIGEN",208}, {"PCILANES",209},
{"IPADDR",401}, {"IPCONN",402}, {"IPDISC",403}, {"IPVLAN",404}, {"IPSOCK",405}, {"IOC",0x1000},
{"MOD",0x2000}, {"APP",0x4000}, {"FLASH",0x8000}, {"CORE",0x1000000}, {"MCORE",0x2000000}, {"ARGS",300},
{"TABLE",350}, {"TRACE",360}, {0,0}};
/* keys that DevIce.java marks as double */
static const int dblKeys[] = {1,2,3,4,9,18,20,51,52,61,62,63,65,0};

static double now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC,&t); return t.tv_sec+1e-9*t.tv_nsec; }

/* DevIce.long2phys / phys2long */
static int long2phys(long long v) { return (int)((v>>32)? (((v>>5)&~1LL)|1) : (v&~3LL)); }
static long long phys2long(int v) {
  long long l = v;
  if (v&1) return (l&~1LL)<<5;
  if (v&0x10) return (l&~3LL)<<10;
  return l&~3LL;
}

static int reserve(void) {
  long long sz;
  if (g_base) return 1;
  for (sz = 1LL<<40; sz >= 1LL<<34; sz >>= 2) {
    void *p = mmap(0,(size_t)sz,PROT_READ|PROT_WRITE,MAP_PRIVATE|MAP_ANONYMOUS|MAP_NORESERVE,-1,0);
    if (p != MAP_FAILED) { g_base = p; g_size = sz; g_next = sz/2; return 1; }
  }
  return 0;
}

/* value of KEY=value in a device string (case-insensitive key); 0 when absent */
static int cfg_get(const char *cfg, const char *key, char *val, int vlen) {
  const char *p = cfg; size_t n = strlen(key);
  while (p && *p) {
    if (strncasecmp(p,key,n) == 0 && (p[n] == '=' || p[n] == ',' || p[n] == 0)) {
      const char *v = p[n] == '=' ? p+n+1 : "1"; int i = 0;
      while (v[i] && v[i] != ',' && i < vlen-1) { val[i] = v[i]; i++; }
      val[i] = 0; return 1;
    }
    p = strchr(p,','); if (p) p++;
  }
  return 0;
}

static int find_list(const char **list, const char *s, int n) {
  int i; for (i = 0; list[i]; i++) if (strncasecmp(list[i],s,n) == 0 && (int)strlen(list[i]) == n) return i+1;
  return 0;
}

/* "MODULE1" (or "PM1CORE2") -> type (IOPT) and index */
static void parse_port(const char *s, int *type, int *index) {
  int n = 0;
  if (strncasecmp(s,"PM",2) == 0 && isdigit((unsigned char)s[2])) s += 3;
  while (isalpha((unsigned char)s[n])) n++;
  *type = find_list(ioptList,s,n);
  *index = atoi(s+n);
}

static kv_t *kv(card_t *c, int chan, int key, int create) {
  int i;
  for (i = 0; i < c->nkeys; i++) if (c->keys[i].chan == chan && c->keys[i].key == key) return &c->keys[i];
  if (!create || c->nkeys >= NKEY) return 0;
  c->keys[c->nkeys].chan = chan; c->keys[c->nkeys].key = key; c->keys[c->nkeys].rawlen = 0;
  c->keys[c->nkeys].d = 0; c->keys[c->nkeys].l = 0;
  return &c->keys[c->nkeys++];
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig) {
  return (*env)->GetFieldID(env,(*env)->GetObjectClass(env,o),name,sig);
}
static handle_t *H(JNIEnv *env, jobject self) {
  return (handle_t*)(intptr_t)(*env)->GetLongField(env,self,fid(env,self,"handle","J"));
}
static port_t *P(JNIEnv *env, jobject self, int chan) {
  handle_t *h = H(env,self);
  if (!h || chan <= 0 || chan >= NPORT || !h->card->ports[chan].used) return 0;
  return &h->card->ports[chan];
}

/* plays what the rate allows since the last call, appending it to the capture file */
static void advance(port_t *p) {
  long long target;
  if (!p->running || !p->ring || p->ring_bytes <= 0 || p->rate <= 0) return;
  target = p->played0 + (long long)((now()-p->t0)*p->rate)*p->bps;
  if (p->oneshot && target > p->ring_bytes) target = p->ring_bytes;
  while (p->played < target) {
    long long idx = p->played % p->ring_bytes, n = target-p->played;
    if (n > p->ring_bytes-idx) n = p->ring_bytes-idx;
    if (p->cap) fwrite(p->ring+idx,1,(size_t)n,p->cap);
    p->played += n;
  }
  if (p->cap) fflush(p->cap);
  if (p->oneshot && p->played >= p->ring_bytes) p->running = 0;
}

static void release(port_t *p) {
  advance(p);
  if (p->cap) fclose(p->cap);
  memset(p,0,sizeof(*p));
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_detect(JNIEnv *env, jclass c, jint type) { return 1; }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_open(JNIEnv *env, jobject self, jstring jdevn, jint chan) {
  const char *s = (*env)->GetStringUTFChars(env,jdevn,0);
  char name[64], val[256]; int n = 0, ctype = -1, devno = 0;
  handle_t *h;
  while (s[n] && s[n] != ',' && n < 63) { name[n] = toupper((unsigned char)s[n]); n++; }
  name[n] = 0;
  if (strcmp(name,"ICERAM") == 0) ctype = 0;
  else if (strcmp(name,"ICEPICAUTO") == 0) ctype = 8;
  else ctype = find_list(cardList,name,n) ? find_list(cardList,name,n) : -1;
  if (cfg_get(s,"DEVNO",val,sizeof val)) devno = atoi(val);
  if (ctype < 0 || devno < 0 || devno >= NCARD || !reserve()) {
    (*env)->ReleaseStringUTFChars(env,jdevn,s); return -1;
  }
  pthread_mutex_lock(&mtx);
  if (!cards[devno]) { cards[devno] = calloc(1,sizeof(card_t)); cards[devno]->devno = devno; }
  if (ctype > 0) cards[devno]->ctype = ctype;
  h = calloc(1,sizeof(handle_t));
  h->card = cards[devno];
  strncpy(h->cfg,s,sizeof(h->cfg)-1);
  if (cfg_get(s,"OPORT",val,sizeof val) || cfg_get(s,"IPORT",val,sizeof val)) parse_port(val,&h->ptype,&h->pindex);
  pthread_mutex_unlock(&mtx);
  (*env)->ReleaseStringUTFChars(env,jdevn,s);
  (*env)->SetLongField(env,self,fid(env,self,"handle","J"),(jlong)(intptr_t)h);
  return 1;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_close(JNIEnv *env, jobject self) {
  handle_t *h = H(env,self); int i;
  if (!h) return 0;
  pthread_mutex_lock(&mtx);
  for (i = 1; i < NPORT; i++) if (h->card->ports[i].used && h->card->ports[i].owner == h) release(&h->card->ports[i]);
  pthread_mutex_unlock(&mtx);
  free(h);
  (*env)->SetLongField(env,self,fid(env,self,"handle","J"),0);
  return 0;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_reset(JNIEnv *env, jobject self, jint flags) { return H(env,self)? 1 : -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_sniff(JNIEnv *env, jobject self, jint flags) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_test(JNIEnv *env, jobject self, jint op, jint flags) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_spec(JNIEnv *env, jobject self, jobject map, jobject spec, jint flags) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_read(JNIEnv *env, jobject self, jint key) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_write(JNIEnv *env, jobject self, jint key, jint data) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_writem(JNIEnv *env, jobject self, jint key, jint index, jint data) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_name2offset(JNIEnv *env, jobject self, jstring str, jint offset) { return -1; }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_name2key(JNIEnv *env, jobject self, jstring jstr) {
  const char *s = (*env)->GetStringUTFChars(env,jstr,0), *t = s; int i, key = -1;
  if (strncasecmp(t,"KEY_",4) == 0) t += 4;
  if (isdigit((unsigned char)t[0])) key = (int)strtol(t,0,0);
  else for (i = 0; keyNames[i].name; i++) if (strcasecmp(keyNames[i].name,t) == 0) { key = keyNames[i].key; break; }
  (*env)->ReleaseStringUTFChars(env,jstr,s);
  return key;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_sendrecv(JNIEnv *env, jobject self, jint tlen, jbyteArray tbuf, jbyteArray rbuf, jint rlen, jint flags, jint timeout, jint tagt) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_send(JNIEnv *env, jobject self, jint tlen, jbyteArray tbuf, jbyteArray rbuf, jint rlen, jint flags) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_recv(JNIEnv *env, jobject self, jint tlen, jbyteArray tbuf, jbyteArray rbuf, jint rlen, jint flags) { return -1; }

JNIEXPORT jbyte JNICALL Java_nxm_ice_lib_DevIce_getKeyType(JNIEnv *env, jobject self, jint key) {
  int i; for (i = 0; dblKeys[i]; i++) if (dblKeys[i] == key) return 'D';
  return 'L';
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeySize(JNIEnv *env, jobject self, jint key) {
  return Java_nxm_ice_lib_DevIce_getKeyType(env,self,key) == 'D' ? 8 : 4;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKey(JNIEnv *env, jobject self, jint chan, jint key, jbyteArray data, jint size) {
  handle_t *h = H(env,self); int n = size; kv_t *k;
  if (!h || n < 0 || n > (*env)->GetArrayLength(env,data)) return -1;
  pthread_mutex_lock(&mtx);
  if (key >= 0x8000 && key < 0x8000+FLASHSZ) {
    if (n > 0x8000+FLASHSZ-key) n = 0x8000+FLASHSZ-key;
    (*env)->GetByteArrayRegion(env,data,0,n,(jbyte*)h->card->flash+(key-0x8000));
  } else if ((k = kv(h->card,chan,key,1)) != 0) {
    double *d = (double*)k->raw;
    if (n > 24) n = 24;
    (*env)->GetByteArrayRegion(env,data,0,n,(jbyte*)k->raw);
    k->rawlen = n;
    k->d = n >= 16 ? d[0]+d[1] : n >= 8 ? d[0] : 0;
    k->l = (long long)k->d;
  } else n = -1;
  pthread_mutex_unlock(&mtx);
  return n;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKey(JNIEnv *env, jobject self, jint chan, jint key, jbyteArray data, jint size) {
  handle_t *h = H(env,self); int n = size; kv_t *k;
  if (!h || n < 0 || n > (*env)->GetArrayLength(env,data)) return -1;
  pthread_mutex_lock(&mtx);
  if (key >= 0x8000 && key < 0x8000+FLASHSZ) {
    if (n > 0x8000+FLASHSZ-key) n = 0x8000+FLASHSZ-key;
    (*env)->SetByteArrayRegion(env,data,0,n,(jbyte*)h->card->flash+(key-0x8000));
  } else if ((k = kv(h->card,chan,key,0)) != 0 && k->rawlen > 0) {
    if (n > k->rawlen) n = k->rawlen;
    (*env)->SetByteArrayRegion(env,data,0,n,(jbyte*)k->raw);
  } else n = 0;
  pthread_mutex_unlock(&mtx);
  return n;
}

/* a key value as double; fixed keys first, then the store */
static double getkey(handle_t *h, int chan, int key) {
  char val[64]; kv_t *k; port_t *p = (chan > 0 && chan < NPORT && h->card->ports[chan].used) ? &h->card->ports[chan] : 0;
  switch (key) {
    case 1:   if (p) return p->rate; break;
    case 101: return h->card->ctype;
    case 102: return h->ptype;
    case 103: return h->pindex;
    case 112: return CBUFSZ;
    case 116: if (cfg_get(h->cfg,"TC",val,sizeof val)) return find_list(tcmodeList,val,(int)strlen(val)); break;
    case 129: return long2phys(CARDMEM);
  }
  k = kv(h->card,chan,key,0);
  return k ? k->d : 0;
}

static jint setkey(JNIEnv *env, jobject self, int chan, int key, double v) {
  handle_t *h = H(env,self); kv_t *k; port_t *p;
  if (!h) return -1;
  pthread_mutex_lock(&mtx);
  p = (chan > 0 && chan < NPORT && h->card->ports[chan].used) ? &h->card->ports[chan] : 0;
  if (p && key == 1) {                  /* new rate: keep what was played, go on at the new rate */
    advance(p); p->played0 = p->played; p->t0 = now(); p->rate = v;
  }
  if ((k = kv(h->card,chan,key,1)) != 0) { k->d = v; k->l = (long long)v; k->rawlen = 0; }
  pthread_mutex_unlock(&mtx);
  return k ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeyV(JNIEnv *env, jobject self, jint key, jint value) { return value; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeyL__II(JNIEnv *env, jobject self, jint chan, jint key) {
  handle_t *h = H(env,self); double v;
  if (!h) return -1;
  pthread_mutex_lock(&mtx); v = getkey(h,chan,key); pthread_mutex_unlock(&mtx);
  return (jint)v;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeyL__III(JNIEnv *env, jobject self, jint chan, jint key, jint value) {
  return Java_nxm_ice_lib_DevIce_getKeyL__II(env,self,chan,key);
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKeyL(JNIEnv *env, jobject self, jint chan, jint key, jint value) {
  return setkey(env,self,chan,key,value);
}
JNIEXPORT jdouble JNICALL Java_nxm_ice_lib_DevIce_getKeyD__II(JNIEnv *env, jobject self, jint chan, jint key) {
  handle_t *h = H(env,self); double v;
  if (!h) return -1;
  pthread_mutex_lock(&mtx); v = getkey(h,chan,key); pthread_mutex_unlock(&mtx);
  return v;
}
JNIEXPORT jdouble JNICALL Java_nxm_ice_lib_DevIce_getKeyD__IID(JNIEnv *env, jobject self, jint chan, jint key, jdouble value) {
  return Java_nxm_ice_lib_DevIce_getKeyD__II(env,self,chan,key);
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKeyD(JNIEnv *env, jobject self, jint chan, jint key, jdouble value) {
  return setkey(env,self,chan,key,value);
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getIntFlagDef(JNIEnv *env, jobject self, jstring jstr, jint def) {
  handle_t *h = H(env,self); char val[64]; const char *s; jint r = def;
  if (!h) return def;
  s = (*env)->GetStringUTFChars(env,jstr,0);
  if (cfg_get(h->cfg,s,val,sizeof val)) r = (jint)strtol(val,0,0);
  (*env)->ReleaseStringUTFChars(env,jstr,s);
  return r;
}
JNIEXPORT jdouble JNICALL Java_nxm_ice_lib_DevIce_getDblFlagDef(JNIEnv *env, jobject self, jstring jstr, jdouble def) {
  handle_t *h = H(env,self); char val[64]; const char *s; jdouble r = def;
  if (!h) return def;
  s = (*env)->GetStringUTFChars(env,jstr,0);
  if (cfg_get(h->cfg,s,val,sizeof val)) r = atof(val);
  (*env)->ReleaseStringUTFChars(env,jstr,s);
  return r;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_wpm(JNIEnv *env, jobject self, jint o, jint a, jint d) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_rpm(JNIEnv *env, jobject self, jint o, jint m) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_wpb(JNIEnv *env, jobject self, jint o, jint a, jint d) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_rpb(JNIEnv *env, jobject self, jint o, jint m) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_wpc(JNIEnv *env, jobject self, jint o, jint a, jint m, jint d) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_rpc(JNIEnv *env, jobject self, jint o, jint a, jint m) { return 0; }

/* output port (type,index): returns its DMA channel (>0) */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_ioPort(JNIEnv *env, jobject self, jint type, jint index, jint chan,
    jint align, jint bits, jint rate, jdouble freq, jint dec, jint gain, jint flags) {
  handle_t *h = H(env,self); int i, c = -1; port_t *p; char name[512], val[32];
  if (!h || type <= 0 || h->card->ctype <= 0) return -1;
  pthread_mutex_lock(&mtx);
  for (i = 1; i < NPORT && c < 0; i++) if (!h->card->ports[i].used) c = i;
  if (c > 0) {
    p = &h->card->ports[c];
    p->used = 1; p->owner = h; p->type = type; p->index = index; p->rate = rate;
    p->bps = bits == 0 ? 4 : (bits < 0 ? -bits/4 : bits/8);
    if (p->bps <= 0) p->bps = 1;
    if (!cfg_get(h->cfg,"CAPTURE",name,sizeof name)) {
      snprintf(val,sizeof val,"%s",type <= 10 ? ioptList[type-1] : "PORT");
      for (i = 0; val[i]; i++) val[i] = tolower((unsigned char)val[i]);
      snprintf(name,sizeof name,"pic%d_%s%d.cap",h->card->devno,val,index);
    }
    p->cap = fopen(name,"wb");
  }
  pthread_mutex_unlock(&mtx);
  return c;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_mapMem(JNIEnv *env, jobject map0, jobject map, jint size, jint flags) {
  long long paddr, offset, vbytes, bytes;
  if (!reserve()) return -1;
  paddr  = (*env)->GetLongField(env,map,fid(env,map,"paddr","J"));
  offset = (*env)->GetLongField(env,map,fid(env,map,"offset","J"));
  vbytes = (*env)->GetLongField(env,map,fid(env,map,"vbytes","J"));
  if (flags == 1) {                     /* allocate DMA memory of size (packed) bytes */
    bytes = (phys2long(size)+PGSZ-1) & ~(PGSZ-1);
    pthread_mutex_lock(&mtx);
    paddr = g_next; g_next += bytes;
    pthread_mutex_unlock(&mtx);
    if (paddr+bytes > g_size) return -1;
    (*env)->SetLongField(env,map,fid(env,map,"paddr","J"),paddr);
    (*env)->SetLongField(env,map,fid(env,map,"offset","J"),0);
    (*env)->SetLongField(env,map,fid(env,map,"vbytes","J"),phys2long(size));
    (*env)->SetLongField(env,map,fid(env,map,"vaddr","J"),(jlong)(intptr_t)(g_base+paddr));
    return 0;
  }
  if (flags == -1) {                    /* free a DMA allocation */
    bytes = phys2long(size);
    if ((*env)->GetIntField(env,map,fid(env,map,"mode","I")) == 1 && paddr >= g_size/2 && paddr+bytes <= g_size)
      madvise(g_base+paddr,(size_t)((bytes+PGSZ-1)&~(PGSZ-1)),MADV_DONTNEED);
    return 0;
  }
  if (flags == 3 || flags == 4) {       /* map the window [offset, offset+vbytes) of the map */
    if (paddr < 0 || paddr+offset+vbytes > g_size) return -1;
    (*env)->SetLongField(env,map,fid(env,map,"vaddr","J"),(jlong)(intptr_t)(g_base+paddr+offset));
    return 0;
  }
  return 0;                             /* -3/-4 unmap a window, 0 release: the memory stays */
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_dmaSetup(JNIEnv *env, jobject self, jint chno, jint flags, jobject map, jint count, jint exec) {
  port_t *p = P(env,self,chno); long long paddr;
  if (!p || !map) return -1;
  paddr = (*env)->GetLongField(env,map,fid(env,map,"paddr","J"))+(*env)->GetLongField(env,map,fid(env,map,"offset","J"));
  pthread_mutex_lock(&mtx);
  p->ring = g_base+paddr;
  p->ring_bytes = (*env)->GetLongField(env,map,fid(env,map,"bytes","J"));
  p->running = 0; p->played = p->played0 = 0;
  pthread_mutex_unlock(&mtx);
  return (paddr < 0 || paddr+p->ring_bytes > g_size) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_dmaChain(JNIEnv *env, jobject self, jint br, jint chno, jobject map, jint count, jint exec) { return -1; }

/* -4/-22 index, -5 cycle, -8 cancel, -9 return, 0 stop, -3/-10/-12/-13 status; other values start */
JNIEXPORT jlong JNICALL Java_nxm_ice_lib_DevIce_dmaFuncX(JNIEnv *env, jobject self, jint chno, jint func) {
  port_t *p = P(env,self,chno); jlong r = 0;
  if (!p) return -1;
  pthread_mutex_lock(&mtx);
  advance(p);
  switch (func) {
    case -4: case -22: r = p->ring_bytes > 0 ? p->played % p->ring_bytes : 0; break;
    case -5: r = p->ring_bytes > 0 ? p->played / p->ring_bytes : 0; break;
    case -18: r = p->played; break;
    case -12: r = p->running; break;
    case -8: p->running = 0; p->played = p->played0 = 0; break;
    case -9: release(p); break;
    case 0:  p->running = 0; break;
    case -3: case -10: case -13: break;
    default:
      if (!p->running) { p->running = 1; p->oneshot = func == 1; p->played0 = p->played; p->t0 = now(); }
  }
  pthread_mutex_unlock(&mtx);
  return r;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_dmaFunc(JNIEnv *env, jobject self, jint chno, jint func) {
  return (jint)Java_nxm_ice_lib_DevIce_dmaFuncX(env,self,chno,func);
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_dmaStat(JNIEnv *env, jobject self, jint chno, jobject stat) {
  port_t *p = P(env,self,chno);
  if (!p || !stat) return -1;
  pthread_mutex_lock(&mtx);
  advance(p);
  if (p->ring_bytes > 0) {
    (*env)->SetIntField(env,stat,fid(env,stat,"index","I"),(jint)(p->played % p->ring_bytes));
    (*env)->SetIntField(env,stat,fid(env,stat,"cycle","I"),(jint)(p->played / p->ring_bytes));
  }
  pthread_mutex_unlock(&mtx);
  return 0;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_dmaDump(JNIEnv *env, jobject self, jint c, jint f) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_loadFile(JNIEnv *env, jobject self, jstring path, jint flags) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_loadFC(JNIEnv *env, jobject self, jint flags, jbyteArray data, jint size, jint size2) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_timer(JNIEnv *env, jobject self, jint val, jint flags) { return 0; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_nvRam(JNIEnv *env, jobject self, jstring path, jint flags) { return -1; }

/* time code of channel chno at sample offset (<0: the sample playing now), change = seconds per
 * sample; the time is the TCOFF key (9: whole, fractional seconds and the sample where they apply)
 * plus the samples since then */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_tc(JNIEnv *env, jobject self, jint chno, jdouble offset, jdouble change, jobject t, jint fval) {
  handle_t *h = H(env,self); port_t *p = P(env,self,chno); kv_t *k; double w = 0, f = 0, pos = 0, samp, ds;
  if (!h || !t) return -2;
  pthread_mutex_lock(&mtx);
  if (p) advance(p);
  samp = offset >= 0 ? offset : (p ? (double)(p->played/p->bps) : 0);
  if ((k = kv(h->card,chno,9,0)) != 0) {
    double *d = (double*)k->raw;
    if (k->rawlen >= 16) { w = d[0]; f = d[1]; if (k->rawlen >= 24) pos = d[2]; } else w = k->d;
  }
  pthread_mutex_unlock(&mtx);
  ds = f+(samp-pos)*change;
  w += floor(ds); f = ds-floor(ds);
  (*env)->SetDoubleField(env,t,fid(env,t,"offset","D"),samp);
  (*env)->SetDoubleField(env,t,fid(env,t,"delta","D"),change);
  (*env)->SetDoubleField(env,t,fid(env,t,"wsec","D"),w);
  (*env)->SetDoubleField(env,t,fid(env,t,"fsec","D"),f);
  return p ? 1 : -1;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_tcInsert(JNIEnv *env, jobject self, jobject map, jobject t, jint fval) { return -1; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_buffer(JNIEnv *env, jobject self, jobject map, jint moff, jbyteArray data, jint boff, jint bcount) { return -1; }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_str2ip(JNIEnv *env, jobject self, jstring jstr) {
  const char *s = (*env)->GetStringUTFChars(env,jstr,0); unsigned a = 0, b = 0, c = 0, d = 0;
  int n = sscanf(s,"%u.%u.%u.%u",&a,&b,&c,&d);
  (*env)->ReleaseStringUTFChars(env,jstr,s);
  return n == 4 ? (jint)((a<<24)|(b<<16)|(c<<8)|d) : 0;
}

/* copy between a byte array and process memory at paddr+pmaddr (paddr is a vaddr here) */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setMapData(JNIEnv *env, jobject self, jlong paddr, jint pmaddr, jbyteArray data, jint poff, jint bytes) {
  (*env)->GetByteArrayRegion(env,data,poff,bytes,(jbyte*)(intptr_t)(paddr+pmaddr));
  return bytes;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getMapData(JNIEnv *env, jobject self, jlong paddr, jint pmaddr, jbyteArray data, jint poff, jint bytes) {
  (*env)->SetByteArrayRegion(env,data,poff,bytes,(jbyte*)(intptr_t)(paddr+pmaddr));
  return bytes;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_compress(JNIEnv *env, jobject self, jbyteArray src, jint slen, jbyteArray dst, jint dlen, jint flags) { return -1; }

/* called as (ptr, buf, output bytes, mode -1/-2): unpacks out*3/4 packed bytes at ptr into buf,
 * 3 bytes to 4 as in DevIce.unpack12xxx */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_cvt12(JNIEnv *env, jobject self, jlong ptr, jbyteArray data, jint out, jint mode) {
  const unsigned char *s = (const unsigned char*)(intptr_t)ptr; int i, n = out/4;
  unsigned char *d = malloc(n*4+1);
  for (i = 0; i < n; i++, s += 3) {
    d[4*i+0] = (unsigned char)(s[0]<<4);
    d[4*i+1] = (unsigned char)((s[0]<<4) | (s[1]>>4));
    d[4*i+2] = (unsigned char)(s[1]&0xF0);
    d[4*i+3] = s[2];
  }
  (*env)->SetByteArrayRegion(env,data,0,n*4,(jbyte*)d);
  free(d);
  return n*4;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_query(JNIEnv *env, jobject self, jint key, jint flags, jbyteArray qdata, jint qlen) { return -1; }
