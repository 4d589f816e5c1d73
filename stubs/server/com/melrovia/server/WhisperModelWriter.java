// Generated stand-in for the whisper.cpp speech model, which cannot be had here: a model in
// whisper.cpp's ggml file format with no real weights. whisper.cpp loads and runs it, and it
// decodes the same fixed words " Hello from whisper" whatever the audio.
//
// How: 16 dimensions, one encoder and one decoder layer, all attention zero. The prompt's last
// token (no-timestamps) and each word have a one-hot token embedding; the decoder's feed-forward
// layer maps each of them to the next one (no-timestamps -> Hello -> from -> whisper -> end of text).
package com.melrovia.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WhisperModelWriter {
    private static final int VOCAB = 51865;
    private static final int STATE = 16;
    private static final int AUDIO_CTX = 1500;
    private static final int TEXT_CTX = 448;
    private static final int MELS = 80;
    private static final String[] WORDS = {" Hello", " from", " whisper"};
    // Ids in a multilingual vocabulary: no-timestamps and end of text.
    private static final int TOKEN_NOT = 50363;
    private static final int TOKEN_EOT = 50257;
    private static final short F16_ONE = 0x3c00;
    private static final short F16_TEN = 0x4900;

    private WhisperModelWriter() {}

    public static void main(String[] args) throws IOException {
        write(new File(args[0]));
    }

    public static void write(File target) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(4 << 20).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x67676d6c);
        for (int value : new int[] {VOCAB, AUDIO_CTX, STATE, 1, 1, TEXT_CTX, STATE, 1, 1, MELS, 1}) {
            out.putInt(value);
        }
        // Mel filters, all zero.
        out.putInt(MELS).putInt(201).position(out.position() + MELS * 201 * 4);
        // Vocabulary: " " (looked up by whisper.cpp) and the words; whisper.cpp names the rest.
        out.putInt(WORDS.length + 1);
        putString(out, " ");
        for (String word : WORDS) putString(out, word);

        tensor(out, "encoder.positional_embedding", STATE, AUDIO_CTX);
        tensor(out, "encoder.conv1.weight", 3, MELS, STATE);
        tensor(out, "encoder.conv1.bias", 1, STATE);
        tensor(out, "encoder.conv2.weight", 3, STATE, STATE);
        tensor(out, "encoder.conv2.bias", 1, STATE);
        tensor(out, "encoder.ln_post.weight", STATE);
        tensor(out, "encoder.ln_post.bias", STATE);
        mlp(out, "encoder.blocks.0.");
        attention(out, "encoder.blocks.0.attn");

        // The chain of tokens, each with its own dimension: chain[i] is followed by chain[i + 1].
        int[] chain = new int[WORDS.length + 2];
        chain[0] = TOKEN_NOT;
        for (int i = 0; i < WORDS.length; i++) chain[i + 1] = i + 1;
        chain[chain.length - 1] = TOKEN_EOT;
        int steps = chain.length - 1;
        tensor(out, "decoder.positional_embedding", STATE, TEXT_CTX);
        int start = tensor(out, "decoder.token_embedding.weight", STATE, VOCAB);
        for (int dim = 0; dim < chain.length; dim++) out.putShort(start + (chain[dim] * STATE + dim) * 2, F16_ONE);
        // Large logits: the next token is certain, so whisper.cpp never falls back to sampling.
        start = tensor(out, "decoder.ln.weight", STATE);
        for (int dim = 0; dim < STATE; dim++) out.putFloat(start + dim * 4, 10f);
        tensor(out, "decoder.ln.bias", STATE);
        attention(out, "decoder.blocks.0.attn");
        attention(out, "decoder.blocks.0.cross_attn");
        // Feed-forward table, row r for the step chain[r] -> chain[r + 1]: the row fires only on
        // the normalised one-hot of dimension r, then moves the embedding from r to r + 1.
        start = tensor(out, "decoder.blocks.0.mlp_ln.weight", STATE);
        for (int dim = 0; dim < STATE; dim++) out.putFloat(start + dim * 4, 1f);
        tensor(out, "decoder.blocks.0.mlp_ln.bias", STATE);
        start = tensor(out, "decoder.blocks.0.mlp.0.weight", STATE, 4 * STATE);
        for (int r = 0; r < steps; r++) out.putShort(start + (r * STATE + r) * 2, F16_ONE);
        start = tensor(out, "decoder.blocks.0.mlp.0.bias", 4 * STATE);
        for (int r = 0; r < steps; r++) out.putFloat(start + r * 4, -2f);
        start = tensor(out, "decoder.blocks.0.mlp.2.weight", 4 * STATE, STATE);
        for (int r = 0; r < steps; r++) {
            out.putShort(start + ((r + 1) * 4 * STATE + r) * 2, F16_TEN);
            out.putShort(start + (r * 4 * STATE + r) * 2, (short) (F16_TEN | 0x8000));
        }
        tensor(out, "decoder.blocks.0.mlp.2.bias", STATE);

        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream file = new FileOutputStream(target)) {
            file.write(out.array(), 0, out.position());
        }
    }

    private static void mlp(ByteBuffer out, String prefix) {
        tensor(out, prefix + "mlp_ln.weight", STATE);
        tensor(out, prefix + "mlp_ln.bias", STATE);
        tensor(out, prefix + "mlp.0.weight", STATE, 4 * STATE);
        tensor(out, prefix + "mlp.0.bias", 4 * STATE);
        tensor(out, prefix + "mlp.2.weight", 4 * STATE, STATE);
        tensor(out, prefix + "mlp.2.bias", STATE);
    }

    // Zero attention: it adds nothing, so each token position is decoded on its own.
    private static void attention(ByteBuffer out, String prefix) {
        tensor(out, prefix + "_ln.weight", STATE);
        tensor(out, prefix + "_ln.bias", STATE);
        for (String part : new String[] {"query", "key", "value", "out"}) {
            tensor(out, prefix + "." + part + ".weight", STATE, STATE);
            // The key projection has no bias.
            if (!part.equals("key")) tensor(out, prefix + "." + part + ".bias", STATE);
        }
    }

    // Writes a zero tensor (f16 for kernels and matrices, f32 otherwise); returns where its data starts.
    private static int tensor(ByteBuffer out, String name, int... shape) {
        boolean half = name.endsWith(".weight") && shape.length > 1;
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        out.putInt(shape.length).putInt(bytes.length).putInt(half ? 1 : 0);
        int count = 1;
        for (int n : shape) {
            out.putInt(n);
            count *= n;
        }
        out.put(bytes);
        int start = out.position();
        out.position(start + count * (half ? 2 : 4));
        return start;
    }

    private static void putString(ByteBuffer out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.putInt(bytes.length).put(bytes);
    }
}
