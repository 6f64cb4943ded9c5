package com.valtavia.daybook.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valtavia.daybook.R

/**
 * Plays the app's introduction video (res/raw/intro_video) over the whole screen. The video
 * starts once prepared; a playback error shows the retry button, which loads it again.
 */
@Composable
internal fun IntroVideoDialog(onDismiss: () -> Unit) {
    var state by remember { mutableStateOf(IntroVideoState.LOADING) }
    // Each retry builds the player anew.
    var attempt by remember { mutableIntStateOf(0) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            androidx.compose.runtime.key(attempt) {
                AndroidView(
                    factory = { context ->
                        VideoView(context).apply {
                            setOnPreparedListener {
                                state = IntroVideoState.PLAYING
                                start()
                            }
                            setOnErrorListener { _, _, _ ->
                                state = IntroVideoState.FAILED
                                true
                            }
                            setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.intro_video}"))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = VideoView::stopPlayback,
                )
            }
            when (state) {
                IntroVideoState.LOADING -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                IntroVideoState.PLAYING -> Unit
                IntroVideoState.FAILED -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("소개 영상을 재생하지 못했습니다.", color = Color.White)
                    TextButton(
                        onClick = {
                            state = IntroVideoState.LOADING
                            attempt += 1
                        },
                        content = ComposableSingletonsIntroVideoDialog.retryLabel,
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, content = ComposableSingletonsIntroVideoDialog.closeLabel)
            }
        }
    }
}
