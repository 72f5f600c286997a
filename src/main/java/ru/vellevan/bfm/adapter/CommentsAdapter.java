/*
 * Shows a comment list in which any row can open an inline answer field. The answer link first
 * calls AnswerListener.onPreAnswer, then posts a task that records the row's position and shows
 * and focuses that row's field with the keyboard. getView shows the field only on the row whose
 * position matches answerPosition. The keyboard's send action passes that comment's id and the
 * typed text to onAnswer.
 */
package ru.vellevan.bfm.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.Comment;
import ru.vellevan.bfm.util.KeyboardHelper;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    private static final String TAG = "CommentsAdapter";

    private static class CommentHolder {
        public TextView author;
        public TextView date;
        public TextView content;
        public TextView answers;
        public TextView answerLink;
        public EditText comment;
        public ImageView depth;
    }

    private Context context;

    private boolean showAnswerControls = true;

    public CommentsAdapter(Context context, List<Comment> comments, boolean showAnswerControls) {
        super(context, R.layout.comment_row, comments);
        this.context = context;
        this.showAnswerControls = showAnswerControls;
    }

    /**
     * This is the answer field opened last. It is kept so the next opening or hideAnswerField can
     * hide it.
     */
    private EditText answerComment;

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The comment is taken from the position stored when the answer link was clicked,
                // not from the row the edited view belongs to.
                int oldPosition = answerPosition;
                answerListener.onAnswer(getItem(oldPosition).commentID, v.getText().toString());

                return true;
            }

            return false;
        }
    };

    /**
     * Resets answerPosition to -1, which matches no row, so later getView calls keep every answer
     * field hidden.
     */
    public void hideAnswerField() {
        if (answerComment != null) {
            answerComment.setVisibility(View.GONE);
            answerComment.setText("");
        }
        answerPosition = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Comment comment = getItem(position);

        final CommentHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.comment_row, parent, false);
            holder = new CommentHolder();
            holder.author = (TextView) convertView.findViewById(R.id.comment_author);
            holder.content = (TextView) convertView.findViewById(R.id.comment_description);
            holder.date = (TextView) convertView.findViewById(R.id.comment_date);
            holder.answers = (TextView) convertView.findViewById(R.id.comment_answers);
            holder.answerLink = (TextView) convertView.findViewById(R.id.comment_answer_link);
            holder.comment = (EditText) convertView.findViewById(R.id.comments_add_comment_answer);
            holder.comment.setOnEditorActionListener(editorActionListener);
            holder.depth = (ImageView) convertView.findViewById(R.id.comment_depth);

            holder.answerLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    answerListener.onPreAnswer();
                    // The rest is posted so that it runs after this click handler returns and
                    // onPreAnswer has run.
                    v.post(new Runnable() {

                        @Override
                        public void run() {
                            final EditText answerField = holder.comment;
                            // The position is read from the tag set on each bind, because a
                            // recycled row's holder now shows a different item.
                            answerPosition = (Integer) v.getTag(R.id.comment_answers);

                            if ((answerComment != null)) {
                                answerComment.setVisibility(View.GONE);
                            }
                            answerComment = answerField;
                            answerField.setVisibility(View.VISIBLE);
                            answerField.requestFocus();
                            KeyboardHelper.show(context);


                        }
                    });

                }
            });
            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        // This must run on every bind. Otherwise a recycled row that once showed the field would
        // keep it.
        holder.comment.setVisibility(answerPosition == position ? View.VISIBLE : View.GONE);

        holder.author.setText(comment.author());
        holder.date.setText(comment.datePrinted());
        holder.content.setText(comment.textPlain);
        holder.answers.setText(String.format(getContext().getString(R.string.comments_answers), comment.getCountChilds()));
        // Nested comments get a grey that darkens with depth: g = round(255·e^(−0.2·depth −
        // 0.15)), so depth 1 gives 180 and depth 2 gives 147, drawn at alpha 240. Depth 0 uses the
        // depth_0 color resource.
        if (comment.getDepth() != 0) {
            float k = -0.2f;
            float b = -0.15f;
            int g = (int) Math.round(255 * Math.exp((k * comment.getDepth() + b)));
            int colorDepth = Color.argb(240, g, g, g);

            holder.depth.setBackgroundColor(colorDepth);
        } else {
            holder.depth.setBackgroundColor(getContext().getResources().getColor(R.color.depth_0));
        }
        Log.d(TAG, comment.text + "[" + position + "] depth = " + comment.getDepth());
        holder.answerLink.setTag(R.id.comment_id, comment.commentID);
        holder.answerLink.setTag(R.id.comment_answers, position);
        // showAnswerControls is fixed at construction, so the links never need showing again.
        // INVISIBLE keeps each link's space in the layout.
        if (!showAnswerControls) {
            holder.answerLink.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private volatile int answerPosition = -1;

    /**
     * Call this before any answer link is clicked or send is pressed, because both use the
     * listener without a null check.
     */
    public void setAnswerListener(AnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    public interface AnswerListener {
        public void onPreAnswer();

        public void onAnswer(int comment_id, String text);
    }

    private AnswerListener answerListener;

}
