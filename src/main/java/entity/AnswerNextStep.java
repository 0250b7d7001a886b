/*
 * One turn's reply: the answer text, a status and the next-step command, which MyFunc.toJson
 * writes as solution, status and process.
 */
package entity;

public class AnswerNextStep {
    String answer;
    int status;
    String next;
    public AnswerNextStep(){
    }
    public String getAnswer() {
        return answer;
    }
    public void setAnswer(String answer) {
        this.answer = answer;
    }
    public int getStatus() {
        return status;
    }
    public String getNext() {
        return next;
    }
    public void setNext(String next) {
        this.next = next;
    }
}
