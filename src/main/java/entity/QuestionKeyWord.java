/*
 * Plain bean carrying an action name, chat key and keyword; its fields are package-private, so
 * code outside entity reaches them only through these accessors.
 */
package entity;

public class QuestionKeyWord {
    String actionName;
    String chatKey;
    String keyWord;
    public String getActionName() {
        return actionName;
    }
    public String getChatKey() {
        return chatKey;
    }
    public String getKeyWord() {
        return keyWord;
    }
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
    public void setChatKey(String chatKey) {
        this.chatKey = chatKey;
    }
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
