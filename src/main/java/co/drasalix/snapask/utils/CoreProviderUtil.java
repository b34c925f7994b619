/*
 * Moves chat messages, questions and subjects between model objects and the CoreContentProvider
 * tables through a ContentResolver. Messages converts between the PubNub wire form and the stored
 * Message and writes message rows; Questions writes question rows, updates their status and reads
 * them back; Subjects writes subject rows. Models are stored whole as Gson JSON in a json column,
 * beside plain columns for keys, status and a lastUpdate timestamp. Saving a question also stores
 * its picture and description as its first chat messages through Messages.saveMessage.
 */
package co.drasalix.snapask.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import co.drasalix.snapask.L;
import co.drasalix.snapask.model.Subject;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.model.conversation.PubnubMessage;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.provider.CoreContentProvider;

import java.util.List;

public class CoreProviderUtil {

  public static class Messages {
    private static final String TAG = Messages.class.getSimpleName();

    /**
     * The caller supplies the id. For Audio the message text is the recording URL and the audio
     * length goes into description; other types keep the text as description. The full image URL
     * fills both picture fields, and the one timestamp fills both created and updated times.
     */
    public static Message fromPubnubMessage(PubnubMessage pubnubMessage, int id) {
      Message message = new Message();
      message.setId(id);
      if (pubnubMessage.getType().equals("Audio")) {
        message.setAudioRecordUrl(pubnubMessage.getText());
        message.setDescription(pubnubMessage.getAudioLength());
      } else {
        message.setDescription(pubnubMessage.getText());
      }
      message.setType(pubnubMessage.getType());
      message.setUser(pubnubMessage.getUser());
      message.setPictureUrl(pubnubMessage.getFullImage());
      message.setPictureThumbUrl(pubnubMessage.getFullImage());
      message.setUpdatedAt(pubnubMessage.getTimestamp());
      message.setCreatedAt(pubnubMessage.getTimestamp());
      return message;
    }

    /**
     * Reverses fromPubnubMessage per type: Audio sends the recording URL and takes the length from
     * description, Image sends thumb and full URLs. Any type other than Text, Audio or Image
     * leaves the result null, and a null type throws NullPointerException from the string switch.
     * The message must have a user.
     */
    public static PubnubMessage toPubnubMessage(Message message) {
      PubnubMessage pubnubMessage = null;
      String userId = String.valueOf(message.getUser().getId());
      String userName = message.getUser().getUsername();
      String timestamp = message.getCreatedAt();
      switch (message.getType()) {
        case "Text":
          String text = message.getDescription();
          pubnubMessage = PubnubMessage.factoryText(userId, userName, timestamp, text);
          break;
        case "Audio":
          String recordUrl = message.getAudioRecordUrl();
          String audioLength = message.getDescription();
          pubnubMessage = PubnubMessage.factoryAudio(userId, userName, timestamp, recordUrl, audioLength);
          break;
        case "Image":
          message.getDescription();
          String imageUrlThumb = message.getPictureThumbUrl();
          String fullImageUrl = message.getPictureUrl();
          pubnubMessage = PubnubMessage.factoryImage(userId, userName, timestamp, imageUrlThumb, fullImageUrl);
          break;
      }
      return pubnubMessage;
    }

    /**
     * Writes one row under the question's messages URI, keyed by messageId and questionId;
     * lastUpdate is createdAt parsed by UIUtils.stringToTimestamp.
     */
    public static void saveMessage(ContentResolver contentResolver, int questionId, Message message) {
      ContentValues values = new ContentValues();
      values.put("json", GsonUtil.getInstance().toJson(message));
      values.put("messageId", message.getId());
      values.put("questionId", questionId);
      values.put("lastUpdate", UIUtils.stringToTimestamp(message.getCreatedAt()));

      Uri uri = CoreContentProvider.createUriForQuestionMessages(questionId);
      Uri insertedUri = contentResolver.insert(uri, values);
      L.D(TAG, String.format("saveMessage() qestionId[%d] messageId[%d] insertedUri[%s]",
              questionId, message.getId(), insertedUri));
    }

    /**
     * Same row layout as the single-message form, sent in one bulkInsert call; an empty list sends
     * an empty array, and the returned row count is only logged.
     */
    public static void saveMessage(ContentResolver contentResolver,
                                   int questionId, List<Message> messageList) {
      Uri uri = CoreContentProvider.createUriForQuestionMessages(questionId);

      ContentValues[] cvArray = new ContentValues[messageList.size()];
      for (int i = 0; i < messageList.size(); i++) {
        Message message = messageList.get(i);

        ContentValues values = new ContentValues();
        values.put("json", GsonUtil.getInstance().toJson(message));
        values.put("messageId", message.getId());
        values.put("questionId", questionId);
        values.put("lastUpdate", UIUtils.stringToTimestamp(message.getCreatedAt()));

        cvArray[i] = values;
      }

      int inserted = contentResolver.bulkInsert(uri, cvArray);
      L.D(TAG, String.format("inserted rows %d", inserted));
    }
  }

  public static class Questions {
    private static final String TAG = Questions.class.getSimpleName();

    /**
     * Changes only the status column of the row the question URI selects; with a null selection
     * the URI alone picks the row.
     */
    public static void saveStatus(ContentResolver contentResolver, int questionId, String status) {
      Uri uri = CoreContentProvider.createUriForAQuestion(questionId);

      ContentValues values = new ContentValues();
      values.put("status", status);
      contentResolver.update(uri, values, null, null);
    }

    /**
     * The row holds the question as JSON plus its id, the given status and lastUpdate from
     * updatedAt; the question's own content is then stored as chat messages.
     */
    public static void saveQuestion(ContentResolver contentResolver, Question question,
                                    String status) {
      ContentValues values = new ContentValues();
      values.put("json",
              GsonUtil.getInstance().toJson(question));
      values.put("questionId", question.getId());
      values.put("status", status);
      values.put("lastUpdate",
              UIUtils.stringToTimestamp(question.getUpdatedAt()));

      Uri uri = CoreContentProvider.createUriForAQuestion(question.getId());
      Uri insertedUri = contentResolver.insert(uri, values);
      L.D(TAG, String.format("saveQuestion() id[%d] insertedUri[%s]",
              question.getId(), insertedUri));

      saveQuestionAsMessage(contentResolver, question);
    }

    /**
     * Each part is saved only when non-empty, TextUtils.isEmpty treating null as empty. The
     * picture becomes Image message 1 and the description Text message 2, both credited to the
     * asker with the question's timestamps, so every question uses the same two ids within its own
     * questionId.
     */
    public static void saveQuestionAsMessage(ContentResolver contentResolver, Question question) {
      if (!TextUtils.isEmpty(question.getPictureThumbUrl())) {
        Message messageImage = new Message();
        messageImage.setId(1);
        messageImage.setType("Image");
        messageImage.setPictureThumbUrl(question.getPictureThumbUrl());
        messageImage.setPictureUrl(question.getPictureUrl());

        messageImage.setUser(question.getAskedBy());
        messageImage.setCreatedAt(question.getCreatedAt());
        messageImage.setUpdatedAt(question.getUpdatedAt());

        Messages.saveMessage(contentResolver, question.getId(), messageImage);
      }

      if (!TextUtils.isEmpty(question.getDescription())) {
        Message messageText = new Message();
        messageText.setId(2);
        messageText.setType("Text");
        messageText.setDescription(question.getDescription());

        messageText.setUser(question.getAskedBy());
        messageText.setCreatedAt(question.getCreatedAt());
        messageText.setUpdatedAt(question.getUpdatedAt());

        Messages.saveMessage(contentResolver, question.getId(), messageText);
      }
    }

    /**
     * Reads only the first row; status is fetched only for the log. Returns null when the query
     * gives no cursor or no rows, and closes the cursor either way.
     */
    public static Question load(ContentResolver contentResolver, Uri uri) {
      Question question = null;
      Cursor c = contentResolver.query(uri, null, null, null, null);
      if (c != null && c.moveToFirst()) {
        String json = c.getString(c.getColumnIndex("json"));
        question = GsonUtil.getInstance().fromJson(json, Question.class);

        String status = c.getString(c.getColumnIndex("status"));
        L.D(TAG, String.format("onChange() question id[%d] status[%s]", question.getId(), status));
      }
      if (c != null && !c.isClosed()) {
        c.close();
      }
      return question;
    }

    /**
     * Same as the URI form but builds the single-question URI from the id and logs nothing.
     */
    public static Question load(ContentResolver contentResolver, int questionId) {
      Uri uri = CoreContentProvider.createUriForAQuestion(questionId);
      Question question = null;
      Cursor c = contentResolver.query(uri, null, null, null, null);
      if (c != null && c.moveToFirst()) {
        String json = c.getString(c.getColumnIndex("json"));
        question = GsonUtil.getInstance().fromJson(json, Question.class);
      }
      if (c != null && !c.isClosed()) {
        c.close();
      }

      return question;
    }

    /**
     * Moves the given cursor to its first row and does not close it, so the caller keeps
     * ownership; a null or empty cursor gives null.
     */
    public static Question load(Cursor c) {
      Question question = null;
      if (c != null && c.moveToFirst()) {
        String json = c.getString(c.getColumnIndex("json"));
        question = GsonUtil.getInstance().fromJson(json, Question.class);

        String status = c.getString(c.getColumnIndex("status"));
        L.D(TAG, String.format("onChange() question id[%d] status[%s]", question.getId(), status));
      }
      return question;
    }

  }

  public static class Subjects {
    private static final String TAG = Subject.class.getSimpleName();

    /**
     * lastUpdate is the device clock at save time, not a time taken from the subject.
     */
    public static void saveSubject(ContentResolver contentResolver,
                                   Subject subject) {
      ContentValues values = new ContentValues();
      values.put("abbr", subject.getAbbr());
      values.put("description", subject.getDescription());
      values.put("subjectId", subject.getId());
      values.put("lastUpdate", System.currentTimeMillis());

      Uri uri = CoreContentProvider.createUriForSubject();
      Uri insertedUri = contentResolver.insert(uri, values);
      L.D(TAG, "insertedUri:" + insertedUri);
    }
  }
}
