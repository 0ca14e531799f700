/*
 * A Glide RequestManager that hands out CustomRequestBuilder and stores its default options as
 * CustomRequestOptions. Glide's asBitmap, asDrawable and load all build through as, so the
 * override of as here is what makes their casts to CustomRequestBuilder hold.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class CustomRequestManager extends RequestManager {

    public CustomRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Bitmap> asBitmap() {
        return (com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Drawable> asDrawable() {
        return (com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Drawable> load(Object model) {
        return (com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Plain RequestOptions are copied into a new CustomRequestOptions through apply before they
     * are stored. Options already of that type pass through unchanged.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (!(requestOptions instanceof CustomRequestOptions)) {
            requestOptions = new CustomRequestOptions().apply(requestOptions);
        }
        super.setRequestOptions(requestOptions);
    }

    /**
     * Builds the builder directly rather than through super, because Glide's version returns a
     * plain RequestBuilder. glide and context are the fields the superclass keeps.
     */
    @Override
    public <ResourceType> com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new com.zenvinix.mobile.podibusiness.custom.CustomRequestBuilder<>(glide, this, resourceClass, context);
    }

}
