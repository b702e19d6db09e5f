/*
 * Shows one page per CommentInfo in a PagerAdapter. Each page is a freshly inflated comment_layout
 * that shows the rating, the text, the author and, when a URL is present, an avatar that Glide
 * loads and crops to a circle. instantiateItem adds each page to the container and destroyItem
 * removes it. The page view itself is the key object, which is why isViewFromObject compares by
 * identity. The adapter keeps the caller's list reference, so that list's current size gives the
 * page count.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Main.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.API.CommentInfo;
import ru.dalvanix.improve_my_life.R;

public class CommentsAdapter  extends PagerAdapter
{
    /**
     * Used both for the inflater service and as the Glide request scope.
     */
    private Context mContext;
    private List<CommentInfo> items;

    public CommentsAdapter(Context context, List<CommentInfo> comments)
    {
        mContext = context;
        items = comments;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.comment_layout, container, false);

        RatingBar ratingBar = layout.findViewById(R.id.ratingBar);
        TextView commentLabel = layout.findViewById(R.id.commentLabel);
        ImageView avatarImageView = layout.findViewById(R.id.avatarImageView);
        TextView authorLabel = layout.findViewById(R.id.authorLabel);

        // position indexes the list directly, so it must lie in 0..getCount()-1.
        CommentInfo commentInfo = items.get(position);

        // intValue truncates toward zero, so a rating of 4.7 shows as 4 stars. A null rating fails
        // with a NullPointerException here.
        ratingBar.setRating(commentInfo.rating.intValue());

        commentLabel.setText(commentInfo.text);

        authorLabel.setText(commentInfo.author);

        // A null or empty URL sets the avatar to GONE, so it takes no space instead of leaving a
        // blank slot.
        if(commentInfo.avatarImg != null && commentInfo.avatarImg.length() > 0)
        {
            avatarImageView.setVisibility(View.VISIBLE);

            Glide.with(mContext).load(commentInfo.avatarImg).apply(RequestOptions.circleCropTransform()).into(avatarImageView);
        }
        else
        {
            avatarImageView.setVisibility(View.GONE);
        }

        // The page must be attached to the container before it is returned; the same view becomes
        // the key that destroyItem casts back and removes.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // A page belongs to its key only when both are the same instance, which holds because
        // instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public int getCount() { return items.size(); }

    /**
     * Returning null means no adapter state is kept across configuration changes.
     */
    @Nullable
    @Override
    public Parcelable saveState() { return null; }
}
