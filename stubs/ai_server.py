#!/usr/bin/env python3
"""Stand-in for the AI chat server (an OpenRouter-style chat-completions API), which can't be had
here. It answers POST requests on any path on this machine with a chat completion whose content is
the JSON the app asks for: a reply built from the incoming text and the tone named in the system
message, and the text's sentiment from a small word list.

    python3 stubs/ai_server.py [port]     (default 8799)

Then set the app's AI server URL to http://127.0.0.1:8799/api/v1/chat/completions.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

POSITIVE = ("ممنون", "مرسی", "عالی", "خوب", "سپاس", "thanks", "great", "good")
NEGATIVE = ("بد", "مشکل", "شکایت", "خراب", "نرسید", "دیر", "bad", "problem", "late")
OPENINGS = {"positive": "از لطف شما سپاسگزاریم", "negative": "بابت مشکل پیش‌آمده پوزش می‌خواهیم",
            "neutral": "پیام شما دریافت شد"}


def sentiment_of(text):
    words = text.lower()
    score = sum(w in words for w in POSITIVE) - sum(w in words for w in NEGATIVE)
    return "positive" if score > 0 else "negative" if score < 0 else "neutral"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            messages = request["messages"]
            system = next((m["content"] for m in messages if m["role"] == "system"), "")
            text = next(m["content"] for m in reversed(messages) if m["role"] == "user")
        except (ValueError, KeyError, TypeError, StopIteration):
            return self.answer(400, {"error": {"message": "expected a chat-completions request"}})
        tone = (re.search(r"^Tone: (.*)$", system, re.M) or [None, "معمولی"])[1]
        sentiment = sentiment_of(text)
        reply = f"{OPENINGS[sentiment]} (لحن {tone}): «{text[:60]}» — به‌زودی پاسخ کامل می‌دهیم."
        content = json.dumps({"reply": reply, "sentiment": sentiment}, ensure_ascii=False)
        self.answer(200, {"object": "chat.completion", "model": request.get("model", ""),
                          "choices": [{"index": 0, "finish_reason": "stop",
                                       "message": {"role": "assistant", "content": content}}]})

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8799
    print(f"AI server stand-in on http://127.0.0.1:{port}/api/v1/chat/completions", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
