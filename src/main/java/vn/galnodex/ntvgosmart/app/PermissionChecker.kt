/*
 * Answers whether the given context currently holds a permission, through the AndroidX
 * compatibility check.
 */
package vn.galnodex.ntvgosmart.app

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecker
{
    fun hasPermission(context: Context, permission: String): Boolean
    {
        // Any other result, such as denied, yields false.
        return ContextCompat.checkSelfPermission(
            context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
