/*
 * Sends chat questions to a Deepseek chat-completions endpoint over HTTP, either as one blocking
 * request or as a streamed response forwarded chunk by chunk to a caller's listener. Every public
 * ask overload funnels into ask(Question, Stream), which reads config lazily through init() and
 * loads the conversation's earlier questions from a cache stack keyed by history id. It then
 * builds a ChatRequest and picks the blocking or streaming path. Config, cache and HTTP client are
 * static and shared by all instances. When a streamed answer is cut off for length, added()
 * resends the request on the same Http, carrying the partial answer as an assistant message.
 */
package bee.cloud.service.core.deepseek;

import bee.cloud.cache.Cache;
import bee.cloud.config.BConfig;
import bee.cloud.config.info.Info;
import bee.cloud.core.Bee;
import bee.cloud.ri.Deepseek;
import bee.cloud.ri.http.Http;
import bee.cloud.ri.http.HttpClient;
import bee.cloud.ri.http.HttpClients;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeepseekAI implements Deepseek {

    private static String API_KEY;
    private static String API_URL;
    /**
     * ChatRequest takes this as its default model, so a ChatRequest built before init() has run
     * gets a null model.
     */
    protected static String MODEL;

    protected static final String USER = "user";
    protected static final String SYSTEM = "system";
    protected static final String ASSISTANT = "assistant";

    private static Cache cache;

    /**
     * Template for a conversation's cache key; {history_id} is replaced by the question's history
     * id, giving one stack of past questions per conversation.
     */
    private static String HISTORY_KEY = "deepseek:question:{history_id}";

    private static HttpClient client = HttpClients.getHttpClient();

    private static boolean isInit = false;

    /**
     * Runs at most once per class. It is synchronized, so a concurrent first call waits until the
     * config is read; later calls skip it.
     * The URL and model fall back to built-in defaults when not configured.
     */
    private static synchronized void init() {
        if (isInit) {
            return;
        }
        isInit = true;
        API_KEY = BConfig.asText("deepseek.api_key");
        API_URL = BConfig.asText("deepseek.api_url", "https://api.deepseek.com/v1/chat/completions");
        MODEL = BConfig.asText("deepseek.model", "deepseek-chat");

        if (cache == null) {
            cache = Bee.getCache("deepseek");
        }
    }

    @Override
    public Ack ask(String question) {
        // An empty history id makes ask(Question, Stream) start a new conversation with a fresh
        // UUID.
        return ask(question, "");
    }

    @Override
    public Ack ask(String question, String historyID) {
        // A null stream selects the blocking request path.
        return ask(question, historyID, null);
    }

    /**
     * Blocking path: posts the request as JSON with the bearer key and maps the parsed reply into
     * an Ack.
     */
    private Ack ask(ChatRequest request) {
        String json = request.toJsonStr();
        Http http = client.createPost(API_URL);
        http.setHeader("Authorization", "Bearer " + API_KEY);
        http.setHeader("Content-Type", "application/json");
        http.setJsonStrParams(json);
        Http.Response res = http.execute();
        String responseData = res.toString();

        ChatResponse cr = Tool.Json.readValue(responseData, ChatResponse.class);
        // A reply without an id is treated as an error body; it is logged and thrown with code
        // 901, with the raw response attached.
        if (Tool.isEmpty(cr.getId())) {
        	Tool.Log.error(responseData);
            throw new BeeException("系统繁忙，请稍后再试！").setCode(901).setOther(responseData);
        }
        Choice[] choices = cr.getChoices();
        Ack ask = new Ack();
        ask.setId(cr.getId());
        ask.setCreated(cr.getCreated());
        ask.setModel(cr.getModel());
        if (Tool.noEmpty(choices)) {
            // With several choices only the last one's message is kept; with none the Ack carries
            // no message.
            ask.setMessage(choices[choices.length - 1].getMessage());//问答消息
        }
        return ask;
    }

    @Override
    public Ack ask(String question, Http.Stream stream) {
        return ask(question, null, stream);
    }

    @Override
    public Ack ask(String question, String historyID, Http.Stream stream) {
        Question q = Question.builder().question(question).historyId(historyID).build();
        return ask(q, stream);
    }

    @Override
    public Ack ask(Question question) {
        return ask(question, null);
    }

    /**
     * Calls init() first so the static cache has been looked up; the null check repeats init()'s
     * own fallback.
     */
    private Cache cache() {
        init();
        if (cache == null) {
            cache = Bee.getCache("deepseek");//使用默认的缓存
        }
        return cache;
    }

    @Override
    public Ack ask(Question question, Http.Stream stream) {
        init();
        Cache cache = cache();
        Cache.Stack stack;
        List<String> historyQuestions;
        // Earlier questions are read before the new one is pushed, and the new one is appended
        // only to the local list, so it appears exactly once in the request.
        if (Tool.noEmpty(question.getHistoryId())) {
            stack = cache.getStack(HISTORY_KEY.replace("{history_id}", question.getHistoryId()));
            historyQuestions = stack.lrange();
            if (historyQuestions == null) {
                historyQuestions = new ArrayList<>();
            }
            historyQuestions.add(question.getQuestion());
        } else {
            // A new UUID starts the conversation and is returned in the Ack, so the caller can
            // pass it back to continue.
            question.setHistoryId(Tool.getUUID());
            stack = cache.getStack(HISTORY_KEY.replace("{history_id}", question.getHistoryId()));
            historyQuestions = new ArrayList<>();
            historyQuestions.add(question.getQuestion());
        }
        // Only the user's questions are stored; the model's answers are not, so later requests
        // resend past questions without past replies.
        stack.rpush(question.getQuestion());
        List<ChatMessage> list = new ArrayList<>();
        // An optional role behaviour goes first as a system message, e.g. a second question with a
        // role set gives [system, user q1, user q2].
        if (Tool.noEmpty(question.getRoleBehavior())) {
            ChatMessage cm = new ChatMessage(SYSTEM, question.getRoleBehavior());
            list.add(cm);
        }
        for (String hisqst : historyQuestions) {
            list.add(new ChatMessage(USER, hisqst));
        }
        ChatMessage[] cms = list.toArray(new ChatMessage[0]);

        ChatRequest requestBody = new ChatRequest(cms);
        if (question.getTemperature() > 0) {
            requestBody.setTemperature(question.getTemperature());
        }
        // Both branches above leave a history id set, so it is sent as the session id as well.
        if (Tool.noEmpty(question.getHistoryId())) {
            requestBody.setSessionId(question.getHistoryId());
        }

        Ack ask = null;
        if (stream != null) {
            ask = ask(requestBody, stream);
        } else {
            ask = ask(requestBody);
        }
        // Set after either path; on the streaming path this Ack is otherwise empty, because the
        // answer goes to the listener.
        ask.setHistoryId(question.getHistoryId());
        return ask;
    }

    /**
     * Streaming path: forces stream=true, posts the request, hands the response to a wrapping
     * listener and returns an empty Ack.
     */
    private Ack ask(ChatRequest request, Http.Stream stream) {
        request.setStream(true);
        String json = request.toJsonStr();
        Http http = client.createPost(API_URL);
        http.setHeader("Authorization", "Bearer " + API_KEY);
        http.setHeader("Content-Type", "application/json");
        http.setJsonStrParams(json);
        Http.Response res = http.execute();
        Http.Stream streamListener = new Http.Stream() {
            // lastMessage keeps the latest chunk other than [DONE], which added() inspects for
            // finish_reason; partialContent gathers answer text across this response and any
            // continuations.
            String lastMessage = null;
            private StringBuilder partialContent = new StringBuilder();
            @Override
            public void ask(String result) {
                // Empty lines are passed through untouched.
                if (Tool.isEmpty(result)) {
                    stream.ask(result);
                    return;
                }
                // Server-sent event lines start with "data: "; those six characters are stripped,
                // so "data: [DONE]" becomes "[DONE]".
                if (result.startsWith("data: ")) {
                    result = result.substring(6).trim();
                }
                Tool.Log.info(result);
                if (result.equals("[DONE]")) {
                    done();
                    return;
                }
                lastMessage = result;

                // 累积已收到的回答内容，供截断后续问使用
                JsonNode json = Tool.Json.readTree(lastMessage);
                if (json != null && !json.isEmpty()) {
                    json = json.get("choices");
                    if (json != null && json.isArray()) {
                        json = json.get(0);
                        // Appends the first choice's delta text; asText("") yields an empty string
                        // when content is JSON null.
                        partialContent.append(json.get("delta").get("content").asText(""));
                    }
                }
                // The caller receives the stripped chunk JSON, not the raw event line.
                stream.ask(result);
            }

            @Override
            public void done() {
                // added() returns false when it started a continuation, whose own end calls
                // stream.done() once and resets the buffer.
                boolean end = added(this, request, http, lastMessage, partialContent);
                if (end) {
                    partialContent.setLength(0);
                    stream.done();
                }
            }
        };
        res.stream(streamListener);
        return new Ack();
    }

    /**
     * Appends a user message built from Info.getAICreateAppInfo(), reposts the request on the
     * given Http and forwards each stripped chunk to stream, ending it on [DONE]; this listener
     * makes no length continuation.
     */
    private void createSql(Http.Stream stream, ChatRequest request, Http http) {
        StringBuffer info = Info.getAICreateAppInfo();
        ChatMessage cm = new ChatMessage(USER, info.toString());
        request.addChatMessage(cm);
        String jsonStr = request.toJsonStr();
        http.setJsonStrParams(jsonStr);
        Http.Stream streamListener = new Http.Stream() {
            @Override
            public void ask(String result) {
                if (Tool.isEmpty(result)) {
                    stream.ask(result);
                    return;
                }
                if (result.startsWith("data: ")) {
                    result = result.substring(6).trim();
                }
                Tool.Log.info(result);
                if (result.equals("[DONE]")) {
                    done();
                    return;
                }
                stream.ask(result);
            }

            @Override
            public void done() {
                stream.done();
            }
        };
        Http.Response res = http.execute();
        res.stream(streamListener);
    }

    /**
     * When the last chunk ends with finish_reason "length", the request is resent on the same Http
     * and streamed into the same listener, and the result is false; otherwise it is true.
     */
    private boolean added(Http.Stream stream, ChatRequest request, Http http, String lastMessage, StringBuilder partialContent) {
        // Flushes the client before the last chunk is inspected and the Http is possibly reused.
        http.flushClient();
        //最后一行
        JsonNode json = Tool.Json.readTree(lastMessage);
        if (json == null || json.isEmpty()) {
            return true;//找不到结尾
        } else {
            json = json.get("choices");
            if (json == null || json.isEmpty()) {
                return true;//找不到结尾
            } else if (json.isArray()) {
                json = json.get(0);
                // An empty first choice falls through to the final return true.
                if (json == null || json.isEmpty()) {//结束信息==[DONE]
                } else if (json.has("finish_reason")) {//明确结束信息
                    if ("length".equalsIgnoreCase(json.get("finish_reason").asText())) {
                        //回答因长度被截断，保留原有的问题，带上已有回答请求继续（替换上一次的续问）
                        List<ChatMessage> messages = request.getMessages();
                        // On a repeated truncation the last two messages are the previous continue
                        // prompt and partial answer; removing them keeps one pair, e.g. [user q,
                        // user continue, assistant part1] becomes [user q] before the new pair is
                        // added.
                        if (ASSISTANT.equals(messages.get(messages.size() - 1).getRole())) {
                            messages.subList(messages.size() - 2, messages.size()).clear();
                        }
                        ChatMessage cm = new ChatMessage(USER, "继续之前的回答");
                        request.addChatMessage(cm);
                        // partialContent is not cleared between continuations, so this message
                        // holds the whole answer so far, not just the latest piece.
                        cm = new ChatMessage(ASSISTANT, partialContent.toString());
                        request.addChatMessage(cm);
                        String jsonStr = request.toJsonStr();
                        http.setJsonStrParams(jsonStr);
                        Http.Response res = http.execute();
                        // The same listener receives the continuation, so its done() repeats this
                        // check until a response ends without a length cut.
                        res.stream(stream);
                        return false;
                    }
                    return true;
                } else {//未明确结束信息
                    return true;//结束
                }
            }
        }
        return true;
    }
}
