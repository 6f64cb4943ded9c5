/*
 * Stands in for the assistant's text-to-speech service: speaks the text with Debian's espeak-ng
 * (Korean voice) and resamples it with sox to the raw PCM the client plays (s16le, 24 kHz, mono).
 * Needs the espeak-ng and sox packages.
 */
package com.valtavia.daybook.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Speech {
    static final int SAMPLE_RATE = 24_000;

    private Speech() {
    }

    /** Raw PCM of the spoken text; IOException when either program is missing or fails. */
    static byte[] pcm(String text) throws IOException {
        // The text goes in on stdin, so no part of it is read as a program option.
        List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
            new ProcessBuilder("espeak-ng", "-v", "ko", "--stdin", "--stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD),
            new ProcessBuilder("sox", "-t", "wav", "-", "-t", "raw", "-r", String.valueOf(SAMPLE_RATE),
                "-e", "signed-integer", "-b", "16", "-c", "1", "-L", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD)));
        try (OutputStream input = pipeline.get(0).getOutputStream()) {
            input.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] pcm = pipeline.get(1).getInputStream().readAllBytes();
        try {
            for (Process process : pipeline) {
                if (process.waitFor() != 0) throw new IOException("speech program failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("speech interrupted", e);
        }
        if (pcm.length == 0) throw new IOException("no speech produced");
        return pcm;
    }
}
