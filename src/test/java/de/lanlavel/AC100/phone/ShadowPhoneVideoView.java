package de.lanlavel.AC100.phone;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

/** The phone's VideoView: its drawing surface is the phone's SurfaceView. */
@Implements(VideoView.class)
public class ShadowPhoneVideoView extends ShadowPhoneSurfaceView {
}
