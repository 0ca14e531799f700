// Stand-in for com.github.dhaval2404.imagepicker.ImagePicker (Dhaval2404 ImagePicker, not served here). start() hands
// the pick to the system's camera (cameraOnly) or image picker, whose result comes back to the activity's
// onActivityResult with the given request code. The stand-in does not compress or resize the picked image.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class ImagePicker {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static final class Builder {

        private final Activity activity;
        private boolean cameraOnly;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder compress(int maxSize) {
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            return this;
        }

        public Builder cameraOnly() {
            cameraOnly = true;
            return this;
        }

        public void start(int requestCode) {
            // Without cameraOnly, only the gallery opens; the library's own screen first lets the
            // user choose camera or gallery.
            Intent intent = cameraOnly ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
