/*
 * Glide request options that keep the CustomRequestOptions type through chained calls, as the
 * counterpart of CustomRequestBuilder. The class is final. Each override calls the superclass, and
 * all except lock cast its result. The casts hold because Glide returns either this object or a
 * clone made through clone(), and both have this runtime class.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class CustomRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public CustomRequestOptions apply(BaseRequestOptions<?> options) {
        // CustomRequestManager.setRequestOptions calls this on a fresh instance to turn plain RequestOptions into
        // this type.
        return (CustomRequestOptions) super.apply(options);
    }

    /**
     * Object.clone underneath keeps the runtime class, so the copy is again a
     * CustomRequestOptions.
     */
    @Override
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions optionalCenterInside() {
        return (CustomRequestOptions) super.optionalCenterInside();
    }

    @Override
    public CustomRequestOptions optionalCircleCrop() {
        return (CustomRequestOptions) super.optionalCircleCrop();
    }

    /**
     * Sets a fixed width and height in pixels for the load, used in place of the target's measured
     * size.
     */
    @Override
    public CustomRequestOptions override(int width, int height) {
        return (CustomRequestOptions) super.override(width, height);
    }

    @Override
    public CustomRequestOptions placeholder(Drawable imageAssetId) {
        return (CustomRequestOptions) super.placeholder(imageAssetId);
    }

    @Override
    public CustomRequestOptions priority(Priority priority) {
        return (CustomRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> CustomRequestOptions set(Option<Y> option, Y value) {
        return (CustomRequestOptions) super.set(option, value);
    }

    @Override
    public CustomRequestOptions signature(Key signature) {
        return (CustomRequestOptions) super.signature(signature);
    }

    /**
     * Glide accepts a multiplier of the target size from 0 to 1. For example, 0.25 on a 400 by 400
     * target loads at 100 by 100.
     */
    @Override
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Passing true makes Glide skip the memory cache for this load, for both reading and writing.
     */
    @Override
    public CustomRequestOptions skipMemoryCache(boolean useUnlimitedSourceGeneratorsPool) {
        return (CustomRequestOptions) super.skipMemoryCache(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    public CustomRequestOptions transform(Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.transform(transformation);
    }

    @Override
    public CustomRequestOptions useUnlimitedSourceGeneratorsPool(boolean isTransformationRequired) {
        return (CustomRequestOptions) super.useUnlimitedSourceGeneratorsPool(isTransformationRequired);
    }

    /**
     * After autoClone, Glide applies each later change to a clone instead of to this object. That
     * is why the setters cast the returned object rather than returning this.
     */
    @Override
    public CustomRequestOptions autoClone() {
        return (CustomRequestOptions) super.autoClone();
    }

    @Override
    public CustomRequestOptions decode(Class<?> decodeClass) {
        return (CustomRequestOptions) super.decode(decodeClass);
    }

    @Override
    public CustomRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions error(int errorId) {
        return (CustomRequestOptions) super.error(errorId);
    }

    /**
     * Locked options reject further changes with an exception unless auto cloning is on. Returning
     * this keeps the chain typed without a cast.
     */
    @Override
    public CustomRequestOptions lock() {
        super.lock();
        return this;
    }

    @Override
    public CustomRequestOptions optionalCenterCrop() {
        return (CustomRequestOptions) super.optionalCenterCrop();
    }

}
