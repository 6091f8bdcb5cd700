/*
 * libH264Android: the native methods of H264Decoder and AdpcmCodec.
 * H264Decoder: H.264 NAL units in, 352x288 RGB565 pictures out (libavcodec, libswscale).
 * AdpcmCodec: IMA ADPCM, 8 kHz mono 16-bit, in frames of a 4-byte header and 4-bit codes.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>
#include <libswscale/swscale.h>

#define OUT_W 352
#define OUT_H 288
#define OUT_SIZE (OUT_W * OUT_H * 2)

/*
 * One decoder for the whole library. users counts initDecoder calls not yet undone, so a
 * player thread that ends late does not close the decoder of the player started after it.
 */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVFrame *frame;
static AVPacket *pkt;
static struct SwsContext *sws;
static int users;

static void close_decoder(void)
{
	avcodec_free_context(&ctx);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	sws_freeContext(sws);
	sws = NULL;
}

static int open_decoder(void)
{
	const AVCodec *codec;

	av_log_set_level(AV_LOG_ERROR);
	codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (codec == NULL)
		return -1;
	ctx = avcodec_alloc_context3(codec);
	frame = av_frame_alloc();
	pkt = av_packet_alloc();
	if (ctx != NULL && frame != NULL && pkt != NULL) {
		ctx->thread_count = 1;	/* no frame threads: a picture comes out with its last NAL */
		ctx->flags2 |= AV_CODEC_FLAG2_CHUNKS;	/* a packet is one NAL, not a whole picture */
		if (avcodec_open2(ctx, codec, NULL) == 0)
			return 0;
	}
	close_decoder();
	return -1;
}

JNIEXPORT jint JNICALL
Java_com_solmera_liveCamera_core_H264Decoder_initDecoder(JNIEnv *env, jclass cls)
{
	int ret = 0;

	pthread_mutex_lock(&lock);
	if (ctx == NULL)
		ret = open_decoder();
	else
		avcodec_flush_buffers(ctx);	/* a new stream starts */
	if (ret == 0)
		users++;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_solmera_liveCamera_core_H264Decoder_uninitDecoder(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (users > 0 && --users == 0)
		close_decoder();
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Converts frame into out as RGB565LE, scaled to 352x288. */
static int put_picture(JNIEnv *env, jbyteArray out)
{
	jbyte *dst;
	uint8_t *planes[4] = { NULL, NULL, NULL, NULL };
	int strides[4] = { OUT_W * 2, 0, 0, 0 };

	sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format,
		OUT_W, OUT_H, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
	if (sws == NULL)
		return -1;
	dst = (*env)->GetByteArrayElements(env, out, NULL);
	if (dst == NULL)
		return -1;
	planes[0] = (uint8_t *)dst;
	sws_scale(sws, (const uint8_t * const *)frame->data, frame->linesize, 0, frame->height,
		planes, strides);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return OUT_SIZE;
}

/*
 * in holds one NAL unit with its start code. Returns the bytes written to out (positive) when
 * a picture is complete, 0 when the decoder needs more, and a negative number on an error.
 */
JNIEXPORT jint JNICALL
Java_com_solmera_liveCamera_core_H264Decoder_decoderNal(JNIEnv *env, jclass cls,
	jbyteArray in, jint insize, jbyteArray out)
{
	int ret, got = 0;

	if (in == NULL || out == NULL || insize <= 0
		|| insize > (*env)->GetArrayLength(env, in)
		|| (*env)->GetArrayLength(env, out) < OUT_SIZE)
		return -1;
	pthread_mutex_lock(&lock);
	if (ctx == NULL || av_new_packet(pkt, insize) < 0) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *)pkt->data);
	ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	/* keeps only the last picture if one NAL completes more than one */
	while (avcodec_receive_frame(ctx, frame) == 0) {
		got = put_picture(env, out);
		av_frame_unref(frame);
	}
	pthread_mutex_unlock(&lock);
	if (got != 0)
		return got;
	return ret < 0 ? ret : 0;
}

/* IMA ADPCM */

static const int step_table[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
	19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
	50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
	130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
	337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
	876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
	2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
	5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
	15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};

static const int index_table[16] = {
	-1, -1, -1, -1, 2, 4, 6, 8,
	-1, -1, -1, -1, 2, 4, 6, 8
};

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* Applies one 4-bit code to the predictor and step index (decoder and encoder alike). */
static void ima_apply(int code, int *pred, int *index)
{
	int step = step_table[*index];
	int diff = step >> 3;

	if (code & 4)
		diff += step;
	if (code & 2)
		diff += step >> 1;
	if (code & 1)
		diff += step >> 2;
	*pred = clamp((code & 8) ? *pred - diff : *pred + diff, -32768, 32767);
	*index = clamp(*index + index_table[code], 0, 88);
}

/* The 4-bit code that brings pred closest to sample. */
static int ima_code(int sample, int pred, int index)
{
	int step = step_table[index];
	int diff = sample - pred;
	int code = 0;

	if (diff < 0) {
		code = 8;
		diff = -diff;
	}
	if (diff >= step) {
		code |= 4;
		diff -= step;
	}
	step >>= 1;
	if (diff >= step) {
		code |= 2;
		diff -= step;
	}
	step >>= 1;
	if (diff >= step)
		code |= 1;
	return code;
}

/*
 * size is the PCM length in bytes. Writes a 4-byte header (predictor as little-endian 16 bits,
 * step index, 0) and then two codes a byte, low nibble first. The state comes from and goes
 * back to handle. Returns the bytes written.
 */
JNIEXPORT jint JNICALL
Java_com_solmera_liveCamera_core_AdpcmCodec_encode(JNIEnv *env, jclass cls,
	jobject handle, jshortArray src, jbyteArray to, jint size)
{
	jfieldID fpred = NULL, findex = NULL;
	jshort *in;
	jbyte *out;
	int pred = 0, index = 0, n, i, code, outlen;

	if (src == NULL || to == NULL || (*env)->GetArrayLength(env, to) < 4)
		return -1;
	n = clamp(size / 2, 0, (*env)->GetArrayLength(env, src));
	n = clamp(n, 0, ((*env)->GetArrayLength(env, to) - 4) * 2);
	outlen = 4 + (n + 1) / 2;
	if (handle != NULL) {
		jclass hc = (*env)->GetObjectClass(env, handle);

		fpred = (*env)->GetFieldID(env, hc, "prev_sample", "I");
		findex = (*env)->GetFieldID(env, hc, "step_index", "S");
		if (fpred == NULL || findex == NULL)
			return -1;
		pred = clamp((*env)->GetIntField(env, handle, fpred), -32768, 32767);
		index = clamp((*env)->GetShortField(env, handle, findex), 0, 88);
	}
	in = (*env)->GetShortArrayElements(env, src, NULL);
	out = (*env)->GetByteArrayElements(env, to, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
		return -1;
	}
	out[0] = (jbyte)(pred & 0xFF);
	out[1] = (jbyte)((pred >> 8) & 0xFF);
	out[2] = (jbyte)index;
	out[3] = 0;
	for (i = 0; i < n; i++) {
		code = ima_code(in[i], pred, index);
		ima_apply(code, &pred, &index);
		if (i & 1)
			out[4 + i / 2] = (jbyte)((out[4 + i / 2] & 0x0F) | (code << 4));
		else
			out[4 + i / 2] = (jbyte)code;
	}
	(*env)->ReleaseByteArrayElements(env, to, out, 0);
	(*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
	if (handle != NULL) {
		(*env)->SetIntField(env, handle, fpred, pred);
		(*env)->SetShortField(env, handle, findex, (jshort)index);
	}
	return outlen;
}

/*
 * Decodes one frame of size bytes (header and codes) into to, starting from the header's
 * predictor and step index. Returns the number of samples.
 */
JNIEXPORT jint JNICALL
Java_com_solmera_liveCamera_core_AdpcmCodec_decode(JNIEnv *env, jclass cls,
	jbyteArray src, jshortArray to, jint size)
{
	jbyte *in;
	jshort *out;
	int pred, index, n, i, code;

	if (src == NULL || to == NULL || size < 4 || size > (*env)->GetArrayLength(env, src))
		return -1;
	n = clamp((size - 4) * 2, 0, (*env)->GetArrayLength(env, to));
	in = (*env)->GetByteArrayElements(env, src, NULL);
	out = (*env)->GetShortArrayElements(env, to, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
		return -1;
	}
	pred = (short)((in[0] & 0xFF) | ((in[1] & 0xFF) << 8));
	index = clamp(in[2] & 0xFF, 0, 88);
	for (i = 0; i < n; i++) {
		code = ((in[4 + i / 2] & 0xFF) >> ((i & 1) * 4)) & 0x0F;
		ima_apply(code, &pred, &index);
		out[i] = (jshort)pred;
	}
	(*env)->ReleaseShortArrayElements(env, to, out, 0);
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	return n;
}
