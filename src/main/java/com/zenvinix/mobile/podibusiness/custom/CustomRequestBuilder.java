/*
 * A Glide RequestBuilder whose chained methods are overridden only to narrow their return type to
 * CustomRequestBuilder, so a chain begun from CustomRequestManager keeps this type to the end.
 * Each method defers to the Glide superclass. Most of them cast its result, and the cast holds
 * because Glide returns either this builder or a clone made through clone(), and both have this
 * runtime class. addListener and load return this instead.
 */
package com.zenvinix.mobile.podibusiness.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * This constructor is package-private. CustomRequestManager.as creates instances with its own
     * Glide instance, itself as the manager, and its context.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager,
                         Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Merges the given options over the ones already set, with later values winning, and keeps the
     * chain typed.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (CustomRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * Object.clone underneath keeps the runtime class, so this cast holds and one configured
     * builder can be copied and varied.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Returns this instead of the superclass's result, so the caller keeps the very builder it
     * called on.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        super.addListener(targetListener);
        return this;
    }

    /**
     * Like addListener, returns this directly, so a call on the builder keeps its CustomRequestBuilder
     * type.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (CustomRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    /**
     * Chooses which of the source data and the transformed resource the disk cache keeps. For
     * example, DiskCacheStrategy.ALL keeps both.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterInside() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    /**
     * Sets the requested width and height in pixels in place of the target's own size. For
     * example, 200 and 100 decode for a 200 by 100 target.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        return (CustomRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(Drawable imageAssetId) {
        return (CustomRequestBuilder<TranscodeType>) super.placeholder(imageAssetId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> priority(Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> CustomRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (CustomRequestBuilder<TranscodeType>) super.set(option, value);
    }

    /**
     * The key becomes part of the cache key, so a changed signature makes Glide load again instead
     * of reusing cached images.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> signature(Key signature) {
        return (CustomRequestBuilder<TranscodeType>) super.signature(signature);
    }

    /**
     * Scales the target size, and Glide accepts values from 0 to 1. For example, 0.5 on a 200 by
     * 100 target loads at 100 by 50.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean useUnlimitedSourceGeneratorsPool) {
        return (CustomRequestBuilder<TranscodeType>) super.skipMemoryCache(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (CustomRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean isTransformationRequired) {
        return (CustomRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(isTransformationRequired);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    /**
     * errorId is a resource id that is shown when the load fails.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> error(int errorId) {
        return (CustomRequestBuilder<TranscodeType>) super.error(errorId);
    }
}
