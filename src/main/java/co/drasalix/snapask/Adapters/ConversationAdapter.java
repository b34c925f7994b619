/*
 * Turns each cursor row's "json" column into a Message through Gson and binds it into one of two
 * row layouts. The layout for each position is picked by comparing the message's user id with the
 * id given to the constructor. Both getItemViewType and the inherited onBindViewHolder call
 * getDataFromCursor, so each row is parsed once to pick its layout and again to bind it. Holders
 * hide all three content views before showing one, because recycled rows still carry the previous
 * message's state. Audio goes through one MediaPlayer field shared by all rows, so at most one
 * message plays at a time.
 */
package co.drasalix.snapask.Adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.PhotoHandlerActivity;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.GsonUtil;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * Chat rows read from the messages cursor (oldest first). A message is "mine" when its user is the
 * user given to the constructor; mine and the other party's use different row layouts. Each row
 * shows a text, an image thumbnail (tap for the full picture) or an audio length (tap to play).
 */
public class ConversationAdapter extends RecyclerViewAdapter<Message> {
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * These are the values getItemViewType returns and onCreateViewHolder receives back; any value
     * other than VIEW_TYPE_MINE gets the other party's layout.
     */
    private static final int VIEW_TYPE_MINE = 1;
    private static final int VIEW_TYPE_OTHER = 2;

    private final int mUserId;
    /**
     * Null whenever nothing is playing. toggleAudio sets it, and it is cleared on a stop tap, on
     * completion or when setDataSource fails.
     */
    private MediaPlayer mMediaPlayer;

    public ConversationAdapter(int myUserId) {
        mUserId = myUserId;
    }

    @Override
    public RecyclerViewHolder<Message> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = viewType == VIEW_TYPE_MINE ? R.layout.adapter_conversation_mine : R.layout.adapter_conversation_other;
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new MessageViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getDataFromCursor(position);
        // A message with no user always counts as the other party's; e.g. a user id of 7 with
        // mUserId 7 gives VIEW_TYPE_MINE.
        boolean mine = message.getUser() != null && message.getUser().getId() == mUserId;
        return mine ? VIEW_TYPE_MINE : VIEW_TYPE_OTHER;
    }

    @Override
    public Message getDataFromCursor(int position) {
        // The cursor is moved before reading because RecyclerView may ask for positions in any
        // order. The row must have a "json" column that holds a serialised Message.
        mCursor.moveToPosition(position);
        String jsonString = mCursor.getString(mCursor.getColumnIndex("json"));
        return GsonUtil.getInstance().fromJson(jsonString, Message.class);
    }

    /**
     * Server paths such as "/uploads/a.jpg" are made absolute; full URLs are kept.
     */
    private static String toFullUrl(String path) {
        // Null passes through unchanged. Anything starting with "http", which includes "https", is
        // kept as already absolute.
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return APIUtil.getFullAssetUrl(path);
    }

    /**
     * One player for the whole list: a tap while a message plays stops it; otherwise the tapped
     * message plays.
     */
    private void toggleAudio(String url) {
        if (mMediaPlayer != null) {
            // While a player exists, every tap stops it, whatever URL was tapped, so a tap on a
            // different audio row also only stops playback.
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }
        // Each playback gets a fresh player. prepareAsync keeps loading off the UI thread, and
        // onPrepared starts playback once the player is ready.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the field after playback ends lets the next tap start playback
                    // instead of being taken as a stop.
                    mp.release();
                    mMediaPlayer = null;
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            L.D(TAG, "cannot play " + url + ": " + e.getMessage());
            // When the data source cannot be set, the half-built player is released and the field
            // reset, so a later tap can try again.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private class MessageViewHolder extends RecyclerViewHolder<Message> {
        private final TextView mNameView;
        private final EmojiconTextView mTextView;
        private final ImageView mImageView;
        private final TextView mAudioView;
        /**
         * Set on each audio bind and read by the click listener, so a recycled holder always plays
         * the message it currently shows.
         */
        private String mAudioUrl;

        MessageViewHolder(View itemView) {
            super(itemView);
            mNameView = (TextView) itemView.findViewById(R.id.conversation_name);
            mTextView = (EmojiconTextView) itemView.findViewById(R.id.conversation_text);
            mImageView = (ImageView) itemView.findViewById(R.id.conversation_image);
            mAudioView = (TextView) itemView.findViewById(R.id.conversation_audio);
            // The shared listener opens the full-size URL that bindData stores in the image's tag.
            mImageView.setOnClickListener(PhotoHandlerActivity.DefaultOnClickListener);
            mAudioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAudio(mAudioUrl);
                }
            });
        }

        @Override
        public void bindData(Message data) {
            Context context = itemView.getContext();
            mNameView.setText(data.getUser() == null ? null : data.getUser().getUsername());
            // All three views are hidden first because a recycled holder may have shown a
            // different kind of message.
            mTextView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mAudioView.setVisibility(View.GONE);
            if (Message.TYPE_IMAGE.equals(data.getType())) {
                mImageView.setVisibility(View.VISIBLE);
                Picasso.with(context).load(toFullUrl(data.getPictureThumbUrl())).into(mImageView);
                // The full picture opens on tap.
                mImageView.setTag(toFullUrl(data.getPictureUrl()));
            } else if (Message.TYPE_AUDIO.equals(data.getType())) {
                mAudioView.setVisibility(View.VISIBLE);
                mAudioUrl = toFullUrl(data.getAudioRecordUrl());
                // The description holds the length in milliseconds, shown as mm:ss.
                long ms = 0;
                try {
                    ms = Long.parseLong(data.getDescription());
                } catch (NumberFormatException e) {
                    L.D(TAG, "no audio length in " + data.getDescription());
                }
                // Minutes do not wrap at 60: 125000 ms shows 02:05 and 3725000 ms shows 62:05. A
                // null or non-numeric description leaves ms at 0, which shows 00:00.
                mAudioView.setText(String.format("%02d:%02d", ms / 60000, (ms / 1000) % 60));
            } else {
                // Any type other than image or audio, including a null type, is shown as text.
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(data.getDescription());
            }
        }
    }
}
