// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small JSGF reader: the phrases of a grammar's public rules, with rule references expanded,
 * alternatives (a | b), groups ( ) and optional parts [ ]. Weights, tags and repeats are not read.
 */
final class Jsgf {
    private static final Pattern RULE = Pattern.compile("(?s)(public\\s+)?<([^>]+)>\\s*=(.*)");
    private static final Pattern TOKEN = Pattern.compile("<[^>]+>|[()\\[\\]|]|[^\\s()\\[\\]|<>]+");

    private final Map<String, String> rules;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Jsgf(Map<String, String> rules, String expansion) {
        this.rules = rules;
        Matcher m = TOKEN.matcher(expansion);
        while (m.find()) tokens.add(m.group());
    }

    /**
     * pocketsphinx's own Jsgf parses a grammar into rule objects for the decoder, while this stub
     * enumerates every phrase its public rules can produce, with each word lowercased and empty
     * phrases removed, so the recognizer here can match only those whole phrases.
     */
    static Set<String> read(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
        Map<String, String> rules = new HashMap<>();
        List<String> publicRules = new ArrayList<>();
        for (String statement : text.split(";")) {
            Matcher m = RULE.matcher(statement.trim());
            if (!m.matches()) continue; // header, grammar name, imports
            rules.put(m.group(2), m.group(3));
            if (m.group(1) != null) publicRules.add(m.group(2));
        }
        Set<String> phrases = new LinkedHashSet<>();
        for (String name : publicRules) phrases.addAll(new Jsgf(rules, rules.get(name)).alternatives());
        phrases.remove("");
        return phrases;
    }

    private Set<String> alternatives() {
        Set<String> result = new LinkedHashSet<>(sequence());
        while (pos < tokens.size() && tokens.get(pos).equals("|")) {
            pos++;
            result.addAll(sequence());
        }
        return result;
    }

    private Set<String> sequence() {
        Set<String> result = Collections.singleton("");
        while (pos < tokens.size() && !tokens.get(pos).matches("[)\\]|]")) {
            Set<String> item = item();
            Set<String> joined = new LinkedHashSet<>();
            for (String head : result) {
                for (String tail : item) joined.add((head + " " + tail).trim());
            }
            result = joined;
        }
        return result;
    }

    private Set<String> item() {
        String token = tokens.get(pos++);
        if (token.equals("(") || token.equals("[")) {
            Set<String> inner = alternatives();
            pos++; // ")" or "]"
            if (token.equals("[")) inner.add("");
            return inner;
        }
        if (token.startsWith("<")) {
            String expansion = rules.get(token.substring(1, token.length() - 1));
            if (expansion == null) throw new IllegalArgumentException("No rule " + token);
            return new Jsgf(rules, expansion).alternatives();
        }
        return Collections.singleton(token.toLowerCase(Locale.ROOT));
    }
}
