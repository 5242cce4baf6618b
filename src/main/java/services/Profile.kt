package services

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth

// Collects a profile change; each setter also marks its field as changed.
class ProfileUpdateBuilder {
    var displayName: String? = null; private set
    var photoUri: Uri? = null; private set
    var displayNameChanged = false; private set
    var photoChanged = false; private set
    fun setDisplayName(name: String?) = apply { displayName = name; displayNameChanged = true }
    fun setPhotoUri(uri: Uri?) = apply { photoUri = uri; photoChanged = true }
}

data class ProfileUpdate(val displayName: String?, val photoUrl: String?, val displayNameChanged: Boolean, val photoChanged: Boolean)

// Receives the results of an auth call for auth.
class AuthResultCallback(val auth: FirebaseAuth, val kind: Int)

// A phone sign-in credential.
data class PhoneCredential(val verificationId: String?, val smsCode: String?) : Cloneable {
    public override fun clone(): Any = super.clone()
}
