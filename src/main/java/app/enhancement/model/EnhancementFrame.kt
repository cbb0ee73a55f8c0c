package app.enhancement.model

import android.graphics.Bitmap

/** The enhanced bitmaps, in the order of the inputs. */
class EnhancementFrame(val bitmaps: List<Bitmap>)
