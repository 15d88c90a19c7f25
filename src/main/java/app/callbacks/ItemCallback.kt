package app.callbacks

import app.touch.ItemTouchCallback

/** The bookmark list's swipe handler: the same handling as the note list's. */
class ItemCallback : ItemTouchCallback()
