/*
 * Streams mono 16-bit PCM samples into a WAV file. The constructor truncates the file and writes a
 * header with a zero data size, write appends samples and counts their bytes, and close seeks back
 * to rewrite the header with the real size. Callers must construct, write any number of times,
 * then close exactly once.
 */
package com.melrovia.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class PcmWaveWriter {
  private final RandomAccessFile file;
  private final int sampleRate;
  private long dataBytes;

  PcmWaveWriter(File destination, int sampleRate) throws IOException {
    this.sampleRate = sampleRate;
    File parent = destination.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    this.file = new RandomAccessFile(destination, "rw");
    try {
      // Truncating drops any stale bytes left over from a longer older file at this path.
      this.file.setLength(0);
      writeHeader(0);
    } catch (IOException error) {
      // Releases the file handle when the header cannot be written.
      file.close();
      throw error;
    }
  }

  synchronized void write(short[] frame, int count) throws IOException {
    for (int i = 0; i < count; i += 1) {
      short value = frame[i];
      // Low byte first, because WAV samples are little-endian. For example, -2 (0xFFFE) is written
      // as FE then FF.
      file.write(value & 0xff);
      file.write((value >> 8) & 0xff);
    }
    // count must not exceed frame.length. The long multiply keeps the byte total from overflowing
    // int.
    dataBytes += count * 2L;
  }

  // Rewrites the header with the final data size before closing. The file is closed even when
  // that fails, and the failure is thrown to the caller.
  synchronized void close() throws IOException {
    try {
      file.seek(0);
      writeHeader(dataBytes);
    } finally {
      file.close();
    }
  }

  // 16-bit mono PCM WAV header.
  private void writeHeader(long dataBytes) throws IOException {
    file.writeBytes("RIFF");
    // 36 is the 44-byte header minus the 8 bytes of the "RIFF" tag and this size field.
    writeInt((int) (36 + dataBytes));
    file.writeBytes("WAVE");
    file.writeBytes("fmt ");
    writeInt(16);
    writeShort((short) 1);
    writeShort((short) 1);
    writeInt(sampleRate);
    // Byte rate for one channel at two bytes per sample, for example 16000 Hz gives 32000.
    writeInt(sampleRate * 2);
    writeShort((short) 2);
    writeShort((short) 16);
    file.writeBytes("data");
    writeInt((int) dataBytes);
  }

  private void writeInt(int value) throws IOException {
    file.write(value & 0xff);
    file.write((value >> 8) & 0xff);
    file.write((value >> 16) & 0xff);
    file.write((value >> 24) & 0xff);
  }

  private void writeShort(short value) throws IOException {
    file.write(value & 0xff);
    file.write((value >> 8) & 0xff);
  }
}
