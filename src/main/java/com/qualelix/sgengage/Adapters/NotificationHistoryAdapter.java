/*
 * Lists notification history entries in one shared row layout, and per entry it hides the image,
 * text or file block that the entry does not use. getItemViewType sorts each entry into one of
 * five kinds, based on whether it has a message and whether its URL looks like an image.
 * onBindViewHolder then fills the row for that kind, loading images with Picasso and picking a
 * file-type icon from the file name. Tapping a row opens NotificationDetailActivity. Tapping the
 * attachment or the image opens a local copy named by localFileName, and FileDownloader saves it
 * first when it is missing. The tap check and the download use the same localFileName path, so a
 * file fetched once is reused on later taps.
 */
package com.qualelix.sgengage.Adapters;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualelix.sgengage.Activities.NotificationDetailActivity;
import com.qualelix.sgengage.Handler.StorageHandler;
import com.qualelix.sgengage.Model.NotificationHistory;
import com.qualelix.sgengage.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryAdapter.AllTypesMessengerViewHolder> {

    // View type for a text-only message
    private static final int MESSAGE_TYPE = 0;
    // View type for an image only
    private static final int IMAGE_TYPE = 1;
    // View type for a file only
    private static final int FILE_TYPE = 2;
    // View type for a text message with a file
    private static final int FILE_TEXT_TYPE = 3;
    // View type for a text message with an image
    private static final int IMAGE_TEXT_TYPE = 4;

    private Context mContext;
    private ArrayList<NotificationHistory> messengerHistoryArrayList;

    public NotificationHistoryAdapter(Context context, ArrayList<NotificationHistory> messengerHistoryArrayList) {
        mContext = context;
        this.messengerHistoryArrayList = messengerHistoryArrayList;
    }

    @Override
    public AllTypesMessengerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inflate_all_message_types, parent, false);

        // One layout serves every view type, so the holder is the same for all kinds and the view
        // type only changes what onBindViewHolder shows.
        NotificationHistoryAdapter.AllTypesMessengerViewHolder allTypesMessengerViewHolder = new NotificationHistoryAdapter.AllTypesMessengerViewHolder(itemView);
        allTypesMessengerViewHolder.clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = allTypesMessengerViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return; // the row is being changed
                NotificationHistory notificationHistory = messengerHistoryArrayList.get(position);
                sendToMessageDetails(notificationHistory);
            }
        });
        // Looks for the file under the app path first and starts a download only when no file is
        // there; the downloader opens the file itself when it finishes.
        allTypesMessengerViewHolder.attached_file_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = allTypesMessengerViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return; // the row is being changed
                NotificationHistory item = messengerHistoryArrayList.get(position);
                StorageHandler storageHandler = new StorageHandler(mContext);
                String path = storageHandler.getAppFilePath(localFileName(item));
                File file = new File(path);
                if(file.exists()){
                   showFile(file);
                }else {
                    FileDownloader downloader = new FileDownloader(mContext,item,position);
                    downloader.execute();
                }
            }
        });
        // Uses the same local-copy-or-download path as the attachment tap, so an image opens in an
        // external viewer from the same saved file.
        allTypesMessengerViewHolder.img_message_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = allTypesMessengerViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return; // the row is being changed
                NotificationHistory item = messengerHistoryArrayList.get(position);
                StorageHandler storageHandler = new StorageHandler(mContext);
                String path = storageHandler.getAppFilePath(localFileName(item));
                File file = new File(path);
                if(file.exists()){
                    showFile(file);
                }else {
                    FileDownloader downloader = new FileDownloader(mContext,item,position);
                    downloader.execute();
                }
            }
        });
        return allTypesMessengerViewHolder;

    }

    /**
     * Below code helps to determine types of layout load depending on the messages type.
     */

    @Override
    public void onBindViewHolder(NotificationHistoryAdapter.AllTypesMessengerViewHolder holder, int position) {
        NotificationHistory item = messengerHistoryArrayList.get(position);
        holder.tv_university_name.setText(item.getUniversityName());
        holder.tv_sentBy.setText(item.getSentBy());
        holder.tv_postedOn.setText(item.getPostedOn());
        // Lowercased once so the icon checks below match ".PDF" as well as ".pdf"; getFileName
        // must not return null, since this line runs for every type, even text-only ones.
        String fileName = item.getFileName().toLowerCase();


        // Each case hides the views its kind does not use and fills the rest with the item's data.
        switch (holder.getItemViewType()) {

            case FILE_TEXT_TYPE:
                holder.img_message_image.setVisibility(View.GONE);
                holder.tv_message.setText(item.getMessage());
                holder.tv_messenger_file_name.setText(item.getFileName());
                // A recycled holder must not keep the previous file's icon.
                holder.img_messenger_attach.setImageResource(R.drawable.file);
                // Later matches override earlier ones: .pdf and .doc are separate ifs, followed by
                // one else-if chain from .xls to .zip. For example, "notes.docx" contains ".doc"
                // and gets the doc icon, while "a.pdf.zip" ends on zip; names matching none keep
                // the generic file icon.
                if (fileName.contains(".pdf")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.pdf);
                }
                if (fileName.contains(".doc")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.doc);
                }
                if (fileName.contains(".xls")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.xls);
                } else if (fileName.contains(".txt")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.txt);
                } else if (fileName.contains(".ppt")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.ppt);
                } else if (fileName.contains(".mp3")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.mp3);
                } else if (fileName.contains(".mp4")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.mp4);
                } else if (fileName.contains(".svg")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.svg);
                } else if (fileName.contains(".zip")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.zip);
                }
                break;

            case IMAGE_TEXT_TYPE:
                holder.attached_file_layout.setVisibility(View.GONE);
                // NO_CACHE makes Picasso skip its memory-cache lookup, so every bind fetches the
                // image again.
                Picasso.with(mContext).load(item.getUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(holder.img_message_image);
                holder.tv_message.setText(item.getMessage());
                break;

            case IMAGE_TYPE:
                holder.attached_file_layout.setVisibility(View.GONE);
                holder.tv_message.setVisibility(View.GONE);
                Picasso.with(mContext).load(item.getUrl())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(holder.img_message_image);
                break;

            case MESSAGE_TYPE:
                holder.img_message_image.setVisibility(View.GONE);
                holder.attached_file_layout.setVisibility(View.GONE);
                holder.attached_file_layout.setVisibility(View.GONE);
                holder.tv_message.setText(item.getMessage());
                break;

            case FILE_TYPE:
                holder.img_message_image.setVisibility(View.GONE);
                holder.tv_message.setVisibility(View.GONE);
                holder.tv_messenger_file_name.setText(item.getFileName());
                // The generic icon is set first so a recycled holder does not keep the previous
                // file's icon; the chain below then works as in the file-with-text case.
                holder.img_messenger_attach.setImageResource(R.drawable.file);
                if (fileName.contains(".pdf")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.pdf);
                }
                if (fileName.contains(".doc")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.doc);
                }
                if (fileName.contains(".xls")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.xls);
                } else if (fileName.contains(".txt")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.txt);
                } else if (fileName.contains(".ppt")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.ppt);
                } else if (fileName.contains(".mp3")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.mp3);
                } else if (fileName.contains(".mp4")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.mp4);
                } else if (fileName.contains(".svg")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.svg);
                } else if (fileName.contains(".zip")) {
                    holder.img_messenger_attach.setImageResource(R.drawable.zip);
                }
                break;
        }
    }

    /**
     * Below code determines the viewType to be load depending on the string message or url
     */

    @Override
    public int getItemViewType(int position) {
        // Stays -1 when the entry has neither a message nor a URL; -1 matches no case in
        // onBindViewHolder, so such a row gets only its header fields.
        int viewType = -1;
        boolean hasMessage = false;
        boolean hasImage = false;
        boolean hasFile = false;

        String msg = messengerHistoryArrayList.get(position).getMessage();
        String url = messengerHistoryArrayList.get(position).getUrl();

        if (msg != null && !msg.isEmpty()) {
            hasMessage = true;
        }
        // Any non-empty URL counts as a file unless it contains .jpg, .jpeg, .png or .bmp
        // anywhere, ignoring case, so hasFile and hasImage are never both true. For example,
        // ".../photo.PNG?x=1" is an image and ".../report.pdf" is a file.
        if (url != null && !url.isEmpty()) {
            hasFile = true;
            if (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg") || url.toLowerCase().contains(".png") || url.toLowerCase().contains(".bmp")) {
                hasImage = true;
                hasFile = false;
            }
        }

        // The message is checked first, then the attachment kind: a message with a pdf URL gives
        // FILE_TEXT_TYPE, a message with a png URL gives IMAGE_TEXT_TYPE, a message alone gives
        // MESSAGE_TYPE, a pdf URL alone gives FILE_TYPE and a png URL alone gives IMAGE_TYPE.
        if (hasMessage && hasFile) {
            viewType = FILE_TEXT_TYPE;
        } else if (hasMessage && hasImage) {
            viewType = IMAGE_TEXT_TYPE;
        } else if (hasMessage) {
            viewType = MESSAGE_TYPE;
        } else if (hasFile) {
            viewType = FILE_TYPE;
        } else if (hasImage) {
            viewType = IMAGE_TYPE;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return messengerHistoryArrayList.size();
    }

    /**
     * Copies the item's URL into the app file path on a background thread behind a progress
     * dialog. doInBackground returns the saved path or null, and onPostExecute opens the file only
     * when the path is non-null and the file exists.
     */
    public class FileDownloader extends AsyncTask<Void, Integer, String> {
        ProgressDialog mProgressDialog;
        Context mContext;
        NotificationHistory item;
        int position;

        public FileDownloader(Context context, NotificationHistory item, int position) {
            mContext = context;
            this.item = item;
            this.position = position;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * ProgressDialog to show download progress
             * */
            mProgressDialog = new ProgressDialog(mContext);
            // Not cancelable, so the user waits until the download ends before doing anything else
            // in this window.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Downloading file...");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            int count = 0;
            String path = null;
            try {
                StorageHandler storageHandler = new StorageHandler(mContext);
                path = storageHandler.getAppFilePath(localFileName(item));
                // Only spaces are escaped, so ".../My File.pdf" becomes ".../My%20File.pdf"; every
                // other character is passed on as it is.
                String escapedUrl = item.getUrl().replaceAll(" ", "%20");
                URL url = new URL(escapedUrl);
                Log.d("Downloader", "URL : " + url);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The target path is the messageId-prefixed name, the same one the click handlers
                // check before downloading. Both streams are closed however the copy ends.
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(path)) {

                    // The copy moves up to 2048 bytes per read and stops at end of stream; a
                    // cancelled task deletes the partly written file and returns null instead of a
                    // path.
                    byte data[] = new byte[2048];

                    while ((count = input.read(data)) > 0) {
                        if (isCancelled()) {
                            new File(path).delete();
                            return null;
                        }

                        output.write(data, 0, count);
                    }
                }
                // Reached only after both streams have closed, so the returned path points to the
                // complete file.
                return path;
            } catch (Exception e) {
                e.printStackTrace();
                // A partial file would be opened as the whole one on the next tap.
                if (path != null)
                    new File(path).delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The dialog is dismissed both for a saved path and for null, before anything is
            // opened.
            mProgressDialog.dismiss();
            if(path != null){
                File file = new File(path);
                if(file.exists()){
                    showFile(file);
                }
            }
        }
    }

    /**
     * Prefixing the message id keeps attachments of different messages apart even when their names
     * match, and getName drops any folders in the stored name. For example, id 42 with
     * "docs/report.pdf" gives "42_report.pdf".
     */
    private static String localFileName(NotificationHistory item) {
        return item.getMessageId() + "_" + new File(item.getFileName()).getName();
    }

    private void showFile(File file){
        String fileName = file.getAbsolutePath();
        // The extension is the text after the last dot of the full path, for example "pdf" for
        // ".../42_report.pdf"; MimeTypeMap returns null for extensions it does not know.
        String extension = fileName.substring(fileName.lastIndexOf(".")+1);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Use a content URI from the FileProvider on API 24 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoUri = FileProvider.getUriForFile(mContext, "com.qualelix.sgengage.provider", file);
            newIntent.setDataAndType(photoUri, mimeType);
        } else {
            newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // setFlags replaces every flag set so far, so from here on the intent carries CLEAR_TOP
        // plus the read grant added next.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The grant lets the receiving viewer read the content URI.
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // When no installed app handles the type, the user sees a toast instead of a crash.
            mContext.startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "No app found to open this file.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendToMessageDetails(NotificationHistory messageDetail) {
        Intent intent = new Intent(mContext, NotificationDetailActivity.class);
        // The whole item is passed as an extra, which putExtra accepts only because
        // NotificationHistory is Serializable or Parcelable.
        intent.putExtra("MESSAGE_DETAIL", messageDetail);
        mContext.startActivity(intent);
    }

    /**
     * One holder type covers all five kinds; onBindViewHolder decides which of these views stay
     * visible.
     */
    public static class AllTypesMessengerViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView tv_university_name, tv_sentBy, tv_postedOn;
        AppCompatTextView tv_message, tv_messenger_file_name;
        AppCompatImageView img_message_image, img_messenger_attach;
        RelativeLayout attached_file_layout;
        LinearLayout clickLayout;

        /**
         * All types of items form here (text,file,image,text+file,text+image etc)
         */

        public AllTypesMessengerViewHolder(View convertView) {
            super(convertView);
            img_message_image = convertView.findViewById(R.id.img_message_image);
            img_messenger_attach = convertView.findViewById(R.id.img_messenger_attach);
            tv_message = convertView.findViewById(R.id.tv_message);
            tv_messenger_file_name = convertView.findViewById(R.id.tv_messenger_file_name);
            tv_university_name = convertView.findViewById(R.id.tv_university_name);
            tv_sentBy = convertView.findViewById(R.id.tv_sentBy);
            tv_postedOn = convertView.findViewById(R.id.tv_postedOn);
            attached_file_layout = convertView.findViewById(R.id.attached_file_layout);
            clickLayout = convertView.findViewById(R.id.clickLayout);
        }
    }
}
