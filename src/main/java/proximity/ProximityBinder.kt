/*
 * Binder subclass that adds no members to android.os.Binder.
 */
package proximity

import android.os.Binder

class ProximityBinder : Binder()
