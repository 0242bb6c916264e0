package com.obdevel.dev.lucene;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;

/**
 * Chinese word segmentation of query text (lucene-smartcn): the words are given back separated by
 * spaces, ready for the query parsers and the highlighter.
 */
public class QueryRewriter {

    private static final Analyzer analyzer = new SmartChineseAnalyzer(Version.LUCENE_30, false);

    /**
     * The text segmented into space-separated words; "" for empty text, never null. The flag
     * (fuzzy and highlight callers pass true) does not change the segmentation.
     */
    public static String rewrite(String text, boolean flag) {
        StringBuilder words = new StringBuilder();
        for (String word : segment(text)) {
            if (words.length() > 0) {
                words.append(' ');
            }
            words.append(word);
        }
        return words.toString();
    }

    /**
     * The distinct words of the text, in order, offered as query suggestions.
     */
    public static List<String> getAnalyzerResult(String word, boolean distinct, boolean skipEmpty) {
        List<String> words = new ArrayList<String>();
        for (String w : segment(word)) {
            if (!distinct || !words.contains(w)) {
                words.add(w);
            }
        }
        return words;
    }

    private static List<String> segment(String text) {
        List<String> words = new ArrayList<String>();
        if (text == null) {
            return words;
        }
        try {
            TokenStream tokens = analyzer.tokenStream("", new StringReader(text));
            TermAttribute term = tokens.addAttribute(TermAttribute.class);
            while (tokens.incrementToken()) {
                words.add(term.term());
            }
            tokens.close();
        } catch (Exception e) {
            // a text that cannot be segmented gives no words
        }
        return words;
    }
}
