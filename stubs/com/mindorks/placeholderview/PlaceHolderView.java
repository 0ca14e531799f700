// Stand-in for com.mindorks.placeholderview.PlaceHolderView (com.mindorks:placeholderview, not served here):
// a RecyclerView showing the objects added to it. Each object's @Layout is inflated, its @View fields are
// bound by id, its @Click methods run on taps of that id and its @Resolve methods run when it is bound.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PlaceHolderView extends RecyclerView {

    private final List<Object> resolvers = new ArrayList<>();
    // every added object has its own view type, so its view is never bound to another object
    private final Map<Object, Integer> viewTypes = new IdentityHashMap<>();
    private final Map<Integer, Object> typeOwners = new HashMap<>();
    private int nextViewType;

    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new ResolverAdapter());
    }

    public <T> PlaceHolderView addView(T resolver) {
        return addView(resolvers.size(), resolver);
    }

    public <T> PlaceHolderView addView(int position, T resolver) {
        resolvers.add(position, resolver);
        viewTypes.put(resolver, nextViewType);
        typeOwners.put(nextViewType++, resolver);
        getAdapter().notifyItemInserted(position);
        return this;
    }

    public void removeView(int position) {
        typeOwners.remove(viewTypes.remove(resolvers.remove(position)));
        getAdapter().notifyItemRemoved(position);
    }

    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

    private static void invoke(Method method, Object resolver) {
        try {
            method.setAccessible(true);
            method.invoke(resolver);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private class ResolverAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return resolvers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewTypes.get(resolvers.get(position));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = typeOwners.get(viewType).getClass().getAnnotation(Layout.class).value();
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Object resolver = resolvers.get(position);
            android.view.View itemView = holder.itemView;
            try {
                for (Field field : resolver.getClass().getDeclaredFields()) {
                    View bind = field.getAnnotation(View.class);
                    if (bind != null) {
                        field.setAccessible(true);
                        field.set(resolver, itemView.findViewById(bind.value()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            for (final Method method : resolver.getClass().getDeclaredMethods()) {
                Click click = method.getAnnotation(Click.class);
                if (click != null) {
                    itemView.findViewById(click.value()).setOnClickListener(v -> invoke(method, resolver));
                }
            }
            for (Method method : resolver.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(Resolve.class)) {
                    invoke(method, resolver);
                }
            }
        }
    }
}
