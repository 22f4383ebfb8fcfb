package selnerio;

import quarivia.PhoneCore;
import io.github.jaredmdobson.concentus.*;

public class OpusCodec extends Thread
{
	boolean encoding = true;
	boolean initialized = false;

	PhoneCore owner = null;
	OpusEncoder encoder = null;
	OpusDecoder decoder = null;

	int channels = 1;
	public int sampleRate = 16000; // this is the input and output sample rate of the codec

	int complexity = 9;
	OpusBandwidth bandwidth = OpusBandwidth.OPUS_BANDWIDTH_AUTO;

	int bitrateKbps = 20; 		// kbits/s
	int packetLossPercent = 1;

	int frameSizeMs = 20; 		// msec

	/**
	 * 1275 bytes is the largest Opus frame payload; one byte is added on top.
	 */
	public static final int MAX_PACKET_SIZE = (1275+1);

	/**
	 * lastFecSize is the byte length of the last normal decoded frame; mismatchCount counts silent
	 * decodes in a row, and a negative value means the rate check is done.
	 */
	int lastFecSize = 0, mismatchCount = 0;

	/**
	 * Set to the detected stream rate when the decoder should be reopened at that rate, and
	 * cleared once audio decodes.
	 */
	public int pendingSampleRate = 0;
	public boolean hasAudio = true;

	public OpusCodec()
	{
		initialized = false;
	}

	public boolean init(PhoneCore core, boolean forEncoder, int codecType)
	{
		try
		{
			encoding = forEncoder;
			owner = core;
			if (owner.stereo) channels = 2;

			switch (codecType)
			{
			default: // this is the default
				sampleRate = 16000;
				bitrateKbps = 20;
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND;
				break;

			case -109:
				sampleRate = 8000;
				bitrateKbps = 12;
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND;
				break;

			case -1010:
				sampleRate = 8000;
				bitrateKbps = 16;
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND;
				break;

			case -1012:
				sampleRate = 24000;
				bitrateKbps = 24;
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND;
				break;

			case -1013:
				sampleRate = 48000;
				bitrateKbps = 32;
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_FULLBAND;
				break;
			}

			int networkQuality = owner.getNetworkQuality();

			if (networkQuality == 0)
			{
				// On a poor network, rates above 17 kbps lose 8 (20 becomes 12) and lower rates
				// lose 5 (12 becomes 7). Frames grow to 40 ms and the expected loss rises.
				if (bitrateKbps > 17)
					bitrateKbps -= 8;
				else
					bitrateKbps -= 5;
				frameSizeMs = 40;
				packetLossPercent = 3;
			}
			else if (networkQuality == 1)
			{
				if (bitrateKbps > 17)
					bitrateKbps -= 4;
				else
					bitrateKbps -= 2;
				packetLossPercent = 2;
			}

			int nCPU = owner.getCpuSpeed();

			if (nCPU < 500)
				complexity = 0;
			else if (nCPU < 700)
				complexity = 1;
			else if (nCPU < 900)
				complexity = 2;
			else if (nCPU < 1100)
				complexity = 3;
			else if (nCPU < 1300)
				complexity = 4;
			else if (nCPU < 1600)
				complexity = 5;
			else if (nCPU < 1900)
				complexity = 6;
			else if (nCPU < 2200)
				complexity = 7;
			else if (nCPU < 2600)
				complexity = 8;
			else if (nCPU < 3200)
				complexity = 9;
			else
				complexity = 10;

			// Auto mode 1 lets the encoder choose the bandwidth, and mode 2 also leaves the
			// bitrate at the encoder default; 0 marks the bitrate as unset.
			if (owner.opusAutoMode >= 1)
				bandwidth = OpusBandwidth.OPUS_BANDWIDTH_AUTO;

			if (owner.opusAutoMode >= 2) // leave the encoder's default bitrate
				bitrateKbps = 0;

			// A configured codec bitrate between 6144 and 300000 bps can only raise the chosen
			// bitrate, never lower it.
			if (owner.codecBitrate >= 6144)
				if (owner.codecBitrate <= 300000 && owner.codecBitrate > (bitrateKbps*1000))
					bitrateKbps = owner.codecBitrate/1000;

			// Explicit opus settings of 0 or more override everything derived above, including the
			// auto mode and network adjustments.
			if (owner.opusSampleRate >= 0)
				sampleRate = owner.opusSampleRate;

			if (owner.opusBitrate >= 0)
				bitrateKbps = owner.opusBitrate;

			if (owner.opusPacketLoss >= 0)
				packetLossPercent = owner.opusPacketLoss;

			if (owner.opusComplexity >= 0)
				complexity = owner.opusComplexity;

			if (forEncoder)
			{
				encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);

				encoder.setBandwidth(bandwidth);
				if (bitrateKbps > 0)
					encoder.setBitrate(bitrateKbps * 1000);

				encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);

				encoder.setComplexity(complexity);
				encoder.setPacketLossPercent(packetLossPercent);

				String szFeatures = "";

				if (owner.opusFec >= 1)
				{
					encoder.setUseInbandFEC(true);
					szFeatures += " FEC";
				}
				else if (owner.opusFec == 0)
					encoder.setUseInbandFEC(false);

				if (owner.opusDtx >= 1)
				{
					encoder.setUseDTX(true);
					szFeatures += " DTX";
				}
				else if (owner.opusDtx == 0)
					encoder.setUseDTX(false);
				else if (owner.silenceSuppression > 0)
				{
					encoder.setUseDTX(true);
					szFeatures += " DTX";
				}

				if (owner.opusVbr >= 1)
				{
					szFeatures += " VBR";
					encoder.setUseVBR(true);
				}
				else if (owner.opusVbr == 0)
					encoder.setUseVBR(false);
				else
				{
					szFeatures += " VBR";
					encoder.setUseVBR(true);
				}

				if (owner.logLevel >= 5)
					owner.log(5, "EVENT, opus encoder init with module: new type: " + describeType(codecType) +
						" samplerate: " + owner.intToString(sampleRate) + " kbits: " + owner.intToString(bitrateKbps) + " complexity: " + owner.intToString(complexity) + " channels: " + owner.intToString(channels) +
						" expectedloss: " + owner.intToString(packetLossPercent) + szFeatures);
			}
			else
			{
				decoder = new OpusDecoder(sampleRate, channels);

				if (owner.logLevel >= 5)
					owner.log(5, "EVENT, opus decoder init with module: new type: " + describeType(codecType) + " samplerate: " + owner.intToString(sampleRate) + " channels: " + owner.intToString(channels));
			}

			initialized = true;
			return true;
		}
		catch(Throwable e)
		{
			// On failure, initialized stays false, so encode and decode return 0.
			owner.logException(3,"opusinitN", e);
		}
		return false;
	}

	public void release()
	{
		try
		{
			initialized = false;

			encoder = null;
			decoder = null;

			if (owner == null) return;

			if (owner.logLevel >= 5)
				owner.log(5,"EVENT,opus destroyN");
		}
		catch (Throwable e)
		{
			try { owner.logException(5, "opus.DestroyN", e); }
			catch (Throwable ignore) { }
		}
	}

	public int encode(byte[] in_buffer, int in_len, byte[] out_buffer)
	{
		try
		{
			if (!initialized || encoder == null)
			{
				owner.log(3,"ERROR,opus using unitialized codec  on encode");
				return 0;
			}

			if (!encoding)
			{
				owner.log(3,"ERROR,opus using encoder on decoder codec");
				return 0;
			}

			if (in_buffer == null || in_len < 1)
			{
				owner.log(3,"ERROR,opus using encoder with no in buffer");
				return 0;
			}

			if (out_buffer == null)
			{
				owner.log(3,"ERROR,opus using encoder with no out buffer");
				return 0;
			}

			// in_len is in bytes and the encoder takes 16-bit samples per channel, so 640 bytes
			// gives 320 samples in mono.
			int nRet = encoder.encode(in_buffer, 0, in_len/2/channels, out_buffer, 0, MAX_PACKET_SIZE);

			if (out_buffer == null) nRet = 0;

			// With DTX or VBR, packets of 1 to 2 bytes are expected during silence, so those are
			// logged as events and not as warnings.
			if (nRet < 3) // too short to be sent
			{
				if (owner.codecLogLevel > 6)
				{
					if (owner.opusDtx >= 1 || owner.opusVbr >= 1) owner.log(6,"EVENT,opus encoded lenth is " + owner.intToString(nRet));
					else owner.log(6,"WARNING,opus encoded lenth is " + owner.intToString(nRet));
				}
				nRet = 0;
			}

			return nRet;
		}
		catch(Throwable e)
		{
			owner.logException(3,"opusencodeN " + owner.intToString(in_len), e);
		}
		return 0;
	}

	public int decode(byte[] in_buffer, int in_len, byte[] out_buffer, int max_len)
	{
		return decodeWithFec(in_buffer, in_len, out_buffer, 0, max_len);
	}

	public int decodeWithFec(byte[] in_buffer, int in_len, byte[] out_buffer, int nFec, int max_len)
	{
		try
		{
			if (!initialized || decoder == null)
			{
				owner.log(3,"ERROR,opus using unitialized codec on decode");
				return 0;
			}

			if (encoding)
			{
				owner.log(3,"ERROR,opus using decoder on encoder codec");
				return 0;
			}

			if (out_buffer == null)
			{
				owner.log(3,"ERROR,opus using decoder with no out buffer");
				return 0;
			}

			// FEC needs the next packet and a known frame size; otherwise it falls back to a plain
			// decode, or concealment when in_buffer is null.
			if (nFec > 0 && (in_buffer == null || lastFecSize <= 0))
				nFec = 0;

			int nRet=0;
			// max_len comes in as bytes and is passed on as a sample count per channel, for
			// example 640 bytes gives 320 samples in mono; 0 or less falls back to 16000 samples.
			if (max_len < 1) max_len = 16000;
			else max_len /= 2 * channels;

			if (nFec > 0)
			{
				// FEC recovery asks for lastFecSize/2 samples, the size of the last normal frame,
				// which rebuilds the lost frame from the redundancy carried in this packet.
				nRet = decoder.decode(in_buffer, 0, in_len, out_buffer, 0, lastFecSize/2, true);

				int fecBytes=0;

				// Less than 160 samples (10 ms at 16 kHz) is taken as a failed recovery, so the
				// normal decode below overwrites from offset 0.
				if (nRet < 160)
				{
					if (owner.codecLogLevel > 6)
						owner.log(7,"WARNING,opus decoded fec lenth is " + owner.intToString(nRet));
					fecBytes = 0;
				}
				else fecBytes = nRet*2;

				// get also stored data
				int frameSamples = decoder.decode(in_buffer, 0, in_len, out_buffer, fecBytes, max_len, false);
				nRet = fecBytes/2;
				if (frameSamples > 0) // add to out buffer
					nRet += frameSamples;
			}
			else nRet = decoder.decode(in_buffer, 0, in_len, out_buffer, 0, max_len, false);

			if (out_buffer == null) nRet = 0;

			if (nRet > 0)
			{
				nRet *= 2; // convert return value in samples (short) to number of bytes

				// hasAudio stays false only when every decoded byte is zero.
				hasAudio = false;

				// any non-zero byte counts as audio
				int ix=0;
				while(ix < nRet)
				{
					if (out_buffer[ix] != 0)
					{
						hasAudio = true;
						break;
					}
					ix++;
				}

				if (owner.codecLogLevel >= 9)
					owner.log(9,"EVENT,opus decoded OK. " +
							"ret: " + owner.intToString(nRet) + ", from: " + owner.intToString(in_len) + ", fec: " + owner.intToString(nFec) + ", out: " + owner.intToString(max_len) + " " + owner.intToString(lastFecSize) +
							", samplerate: " + owner.numToString(decoder.getSampleRate()) + ", channels: " + owner.numToString(channels) +
							", gain: " + owner.numToString(decoder.getGain()) + ", pitch: " + owner.numToString(decoder.getPitch()) + ", duration: " + owner.numToString(decoder.getLastPacketDuration()) + ", bw: " + describeBandwidth(decoder.getBandwidth()) +
							" good: " + owner.boolToString(hasAudio) + " " + owner.intToString(mismatchCount));

				// for the next fec
				if (nFec < 1 && in_len >= 1)
				{
					if (nRet >= 320)
						lastFecSize = nRet;
				}
				else owner.concealedPacketCount++;

				if (hasAudio)
				{
					pendingSampleRate = 0; // something is ok

					// A negative mismatchCount means the rate check has already run for this
					// codec, so later audio frames return at once.
					if (mismatchCount < 0)
						return nRet; // avoid this on all calls

					// If silent frames came before this audio frame, the counter is only reset and
					// the rate check waits for the next audio frame.
					if (mismatchCount > 0)
					{
						mismatchCount = 0;
						return nRet; // one chance can be missed
					}

					mismatchCount = -1;

					int streamRate = bandwidthToRate(decoder.getBandwidth());

					// Audio decodes fine even though the stream's bandwidth rate differs from the
					// opened rate, so the saved reopen count is moved toward "no need to reopen",
					// stopping at -4.
					if (streamRate != sampleRate && streamRate > 0)
					{
						if (owner.codecLogLevel >= 9)
							owner.log(9,"EVENT,opus set no need to reopen " + owner.numToString(owner.opusReopenCount));

						if (owner.opusReopenCount > 0)
						{
							owner.opusReopenCount = 0;
							owner.saveSetting("opus_reopencount", owner.opusReopenCount);
						}
						else if (owner.opusReopenCount > -4)
						{
							owner.opusReopenCount--;
							owner.saveSetting("opus_reopencount", owner.opusReopenCount);
						}
					}
					return nRet;
				}

				// Once the rate has been checked (mismatchCount negative) or a reopen is already
				// flagged (pendingSampleRate set), silent frames no longer count toward a reopen.
				if (mismatchCount < 0 || pendingSampleRate > 0)
					return nRet;

				// not ok. reopening will be beneficial ?

				int streamRate = bandwidthToRate(decoder.getBandwidth());

				mismatchCount++;
				int silentLimit = 10;

				// silentLimit is how many silent decodes in a row at a mismatched rate are needed
				// before a reopen is requested; 400000 means it is practically never reached, 1
				// means at once, and 50 is the slower path.
				if (streamRate == sampleRate || streamRate < 1)
					silentLimit = 400000; // right rate. forget about any reopen
				else if (owner.opusReopenCount < 0 && owner.opusReopenRate > 0 && streamRate != owner.opusReopenRate && streamRate != 48000)
					silentLimit = 400000; // no reopen
				else if (owner.opusReopenCount < -2 && (owner.opusReopenRate > 0 && streamRate != owner.opusReopenRate || streamRate != 48000))
					silentLimit = 400000;
				else if (owner.opusReopenCount > 0 && streamRate == owner.opusReopenRate && streamRate == 48000)
					silentLimit = 1;
				else if (owner.opusReopenCount > 2 && (streamRate == owner.opusReopenRate || streamRate == 48000))
					silentLimit = 10; // default
				else if (owner.opusReopenCount < 0 || owner.opusReopenRate > 0 && streamRate != owner.opusReopenRate || streamRate != 48000)
					silentLimit = 50; // slower on downgrade

				if (mismatchCount >= silentLimit)
				{
					pendingSampleRate = streamRate;

					if (owner.codecLogLevel >= 9)
						owner.log(9,"EVENT,opus audio should reopen with samplerate " +
							owner.numToString(streamRate) + " (" + owner.numToString(sampleRate) + " " + owner.numToString(mismatchCount) + " " + owner.numToString(silentLimit) + " " + owner.numToString(owner.opusReopenCount) + " " + owner.numToString(owner.opusReopenRate) + ")");

					// The reopen history kept in the owner's settings is shared across codec
					// instances: a count of 0 to 4 means recent reopens, and -1 to -4 means recent
					// cases where a reopen was not needed.
					owner.opusReopenRate = streamRate;
					if (owner.opusReopenCount < 0)
					{
						owner.opusReopenCount = 0;
						owner.saveSetting("opus_reopencount", owner.opusReopenCount);
					}
					else if (owner.opusReopenCount < 4)
					{
						owner.opusReopenCount++;
						owner.saveSetting("opus_reopencount", owner.opusReopenCount);
					}

					owner.saveSetting("opus_reopenrate", owner.opusReopenRate);
				}

				return nRet;
			}

			if (owner.codecLogLevel >= 9)
				owner.log(9,"WARNING,opus decoded lenth is. ret " + owner.intToString(nRet) + " from " + owner.intToString(in_len) + ". fec: " + owner.intToString(nFec) + " " + owner.intToString(max_len) + " " + owner.intToString(lastFecSize));
			return nRet;
		}
		catch(Throwable e)
		{
			owner.logException(3, "opus decoded err from " + owner.intToString(in_len) + ". fec: " + owner.intToString(nFec) + " " + owner.intToString(max_len) + " " + owner.intToString(lastFecSize), e);
		}
		return 0;
	}

	String describeType(int codecType)
	{
		switch(codecType)
		{
		case -1013: return "ultra_wb";
		case -1012: return "super_wb";
		// Any unlisted type is described as wideband, the same as the default branch in init.
		default:
		case -1011: return "wideband";
		case -109: return "narrowband";
		}
	}

	String describeBandwidth(OpusBandwidth bandwidth)
	{
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_UNKNOWN)
			return "unknown";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_AUTO)
			return "auto";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND)
			return "narrow";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND)
			return "medium";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND)
			return "wide";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND)
			return "super";
		else if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_FULLBAND)
			return "full";
		return "other";
	}

	public int getSampleRate()
	{
		if (decoder == null)
			return 0;
		// This reports the rate of the incoming stream's bandwidth, which may differ from
		// sampleRate; 0 means unknown or auto.
		return bandwidthToRate(decoder.getBandwidth());
	}

	int bandwidthToRate(OpusBandwidth bandwidth)
	{
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND)
			return 8000;
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND)
			return 12000;
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND)
			return 16000;
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND)
			return 24000;
		if (bandwidth == OpusBandwidth.OPUS_BANDWIDTH_FULLBAND)
			return 48000;
		return 0;
	} //bandwidthToRate
}
