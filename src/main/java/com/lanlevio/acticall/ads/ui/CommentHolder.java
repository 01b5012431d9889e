/*
 * Builds and fills one list cell for a comment, using a separate layout for comments from the ad's
 * author, and forwards taps on the report control to a listener. getView must run before
 * setContent, because it captures the text views that setContent writes to. setContent also
 * records the comment that onClick reports, so each holder serves one row at a time.
 */
package com.lanlevio.acticall.ads.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Comment;
import com.lanlevio.ui.Holder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommentHolder implements Holder<Comment>, View.OnClickListener {

    public interface ReportListener {
        public void onReportComment(Comment comment);
    }

    /**
     * The quoted h is printed literally, so a time of fourteen hours and five minutes shows as
     * "14h05".
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH'h'mm" , Locale.FRANCE);

    private TextView content;
    private TextView author_infos;
    private TextView date;

    private final ReportListener listener;
    private Comment comment;

    public CommentHolder(ReportListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater, Comment item) {
        View view = inflater.inflate(item.isFromAuthor()? R.layout.cell_comment_author : R.layout.cell_comment, null );
        content = (TextView) view.findViewById(R.id.cell_comment_content);
        author_infos = (TextView) view.findViewById(R.id.cell_comment_author_infos);
        date = (TextView) view.findViewById(R.id.cell_comment_date);
        view.findViewById(R.id.cell_comment_signaler).setOnClickListener(this);

        return view;
    }

    @Override
    public void setContent(Comment comment) {
        this.comment = comment;
        content.setText(comment.getContent());
        String infos = "";
        infos += comment.getAuteur();
        // Email and phone are appended only when they are not the text "null" in any case. For
        // example, author A, email e and phone "null" give "A, e". Both getters must return
        // non-null strings here.
        if(!comment.getEmail().equalsIgnoreCase("null"))
        	infos += ", "+comment.getEmail();
        if(!comment.getPhone().equalsIgnoreCase("null"))
        	infos += ", "+comment.getPhone();
        
        // The author's own comments show the fixed label instead of contact details.
        author_infos.setText(comment.isFromAuthor()? "Moi" : infos);
        if(comment.getDate() != null)
        	date.setText(DATE_FORMAT.format(comment.getDate()));
        else
        	date.setText("");
        
    }

    @Override
    public void onClick(View v) {
        // Reports the comment last passed to setContent, which is null if setContent has not run
        // yet.
        if(listener != null) {
            listener.onReportComment(comment);
        }

    }
}
