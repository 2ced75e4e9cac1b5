// Stand-in for ExoPlayer r2.0 (a renderer that no registry serves): only what VideoViewActivity calls.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
