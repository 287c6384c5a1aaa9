/*
 * Predicts, completes and auto-corrects words for a keyboard by merging several ranked word
 * sources: seed lists built in init, bundled asset lists filled later by a background thread, and
 * per-user counts of learned words and word pairs. The constructor ranks the seeds, reads the
 * saved counts synchronously, then starts the asset loader, so suggest, glideCandidates and
 * correct work from seeds alone until the assets arrive. Every candidate is ranked through score,
 * which mixes the static rank, learned counts and pair counts. learn and reject change the counts
 * and mark them dirty, but nothing reaches disk until save is called.
 */
package com.valrazo.keyboard.engine

import android.content.Context
import java.io.File
import kotlin.math.abs
import kotlin.math.min

/**
 * Offline word prediction:
 *  - static frequency dictionary + small curated fallback
 *  - a large wordlist (assets/words_en.txt) for spell-check
 *    and auto-correct of finished words
 *  - a bigram model ("i am" -> "going") used for next-word suggestions
 *  - online learning: personal words (with min-count so typos never stick)
 *    and word pairs you actually pick, persisted to a small TSV file
 */
class SuggestionEngine(context: Context) {

    /**
     * The application context is kept because the asset loader thread uses it after the
     * constructor has returned.
     */
    private val appCtx = context.applicationContext
    /**
     * Holds learned words and pairs; load reads it at construction, save rewrites it whole, and
     * clearLearned deletes it.
     */
    private val file = File(context.applicationContext.filesDir, "learned.tsv")
    /**
     * Seed word to rank score, filled once in init with values from 2000 down to a floor of 50.
     */
    private val base = HashMap<String, Int>()
    /**
     * Word to count; a count of at least 1 makes a word known, and each unit adds 300 in score.
     */
    private val learned = HashMap<String, Int>()
    /**
     * Each unit adds 800 to a word's score when the previous word matches the key's first half.
     */
    private val pairs = HashMap<String, Int>()        // "context newword" -> count
    /**
     * Not persisted, so a word seen once before a restart has to be seen twice again.
     */
    private val pending = HashMap<String, Int>()      // typed-but-not-yet-trusted
    /**
     * Set by learn and reject and cleared only by a successful save or by clearLearned; save does
     * nothing while it is false.
     */
    private var dirty = false

    // ---- bundled assets (loaded off the UI thread) ----
    @Volatile private var common: Map<String, Int> = emptyMap()   // frequent words w/ ranks
    /**
     * Kept sorted so suggest can binary-search the contiguous block of words that share a prefix.
     */
    @Volatile private var extra: Array<String> = emptyArray()     // full sorted list (spell check)
    @Volatile private var extraSet: HashSet<String> = HashSet()
    /**
     * Words whose first character is outside a..z appear only in extra and extraSet, never in a
     * bucket.
     */
    @Volatile private var byFirst: Array<List<String>> = Array(26) { emptyList() }
    /**
     * Keys are either one word or two space-separated words; suggest uses the second form for its
     * trigram lookup.
     */
    @Volatile private var nextMap: Map<String, List<String>> = emptyMap()   // bigram model

    init {
        // Curated fallback (works even before assets finish loading)
        val seed = (
            "the be to of and a in that have I it for not on with he as you do at this but his by from " +
            "they we say her she or an will my one all would there their what so up out if about who " +
            "get which go me when make can like time no just him know take people into year your good " +
            "some could them see other than then now look only come its over think also back after use " +
            "two how our work first well way even new want because any these give day most us is are " +
            "was were been has had did does said got going let tell thing things really still very much " +
            "many here where why before while should every great need feel call ask try leave keep never " +
            "always sometimes today tomorrow yesterday tonight morning night please thanks thank sorry " +
            "hello hi hey okay ok yes yeah yep nope bye love home friend friends family mom dad sister " +
            "brother wife husband baby school office work job money phone call message text send sent " +
            "reply read write meet meeting lunch dinner breakfast food water coffee tea eat drink sleep " +
            "happy sad angry tired busy free late early soon already again maybe probably actually " +
            "definitely absolutely exactly honestly seriously totally anyway however though although " +
            "between through during without within against around under again further once more less " +
            "most such only own same too very can will just should now might must shall may could would " +
            "already always often usually never ever together another everything something nothing " +
            "anything someone anyone everyone nobody somewhere anywhere everywhere hope wish miss missed " +
            "wait waiting coming going doing done being having making taking looking thinking talking " +
            "playing working living trying asking telling calling sending sorry welcome congratulations " +
            "birthday wedding party holiday weekend monday tuesday wednesday thursday friday saturday " +
            "sunday january february march april may june july august september october november december " +
            "number name email address place city country world life light long little big small old " +
            "young high low right left next last best better worse bad nice cool awesome amazing " +
            "beautiful pretty cute funny crazy sure fine true real wrong easy hard difficult important " +
            "possible different same another able available ready interested excited worried afraid glad " +
            "proud lucky sick hurt online offline video photo picture song music movie game games play " +
            "watch listen speak talk help stop start begin end finish open close buy sell pay price " +
            "cost free cheap expensive order delivery ship package address account password login sign " +
            "update install download upload share check confirm cancel change add remove delete save " +
            "send forward need needs needed want wants wanted like likes liked love loves loved know " +
            "knows knew think thinks thought feel feels felt look looks looked seem seems seemed become " +
            "becomes became mean means meant happen happens happened believe understand remember forget " +
            "forgot learn learned teach taught ask asked answer question problem issue solution reason " +
            "idea plan project team company business market client customer product service report " +
            "email document file page link website app android phone mobile computer laptop internet " +
            "wifi battery charge screen keyboard typing type word words sentence language english hindi"
            ).split(' ')
        // Hinglish seeds, ranked right after the English ones
        val hinglish = (
            "hai hain ho hu hun tha thi the kya kyun kyu kaise kaisa kaisi kab kahan kaun kuch kuchh " +
            "koi nahi nahin nhi na haan han ji accha acha achha theek thik bahut bohot bhut zyada jyada " +
            "bas abhi ab phir fir lekin par aur ya toh to bhi hi mujhe mujhko tumhe tumhein tum aap " +
            "hum humein main mera meri mere tera teri tere tumhara tumhari uska uski uske unka unki " +
            "unke apna apni apne yeh ye woh wo yahan wahan idhar udhar kaha kahan kar karo karna kiya " +
            "kiye kare raha rahi rahe rha rhi rhe gaya gayi gaye gya gyi aaya aayi aaye aa aao jao jana " +
            "jaana ja chal chalo chalte chalna dekh dekho dekhna bol bolo bolna bata batao batana sun " +
            "suno sunna samajh samjha samjhe pata malum maloom lag lagta lagti lagega mil milte milna " +
            "mila milega chahiye chahie chahta chahti hoga hogi honge hua hui hue karenge karunga " +
            "karungi kaam ghar paisa paise log yaar dost bhai behen mummy papa bhaiya didi sab sabhi " +
            "kal aaj raat subah shaam din dopahar khana pani chai bhookh neend pyaar pyar dil mann " +
            "mazaa maza mast badiya sahi galat jaldi der wapas baad pehle pahle saath sath liye lie " +
            "ke ki ka ko se me mein pe par tak wala wali wale kitna kitni kitne kyunki isliye matlab " +
            "bilkul sirf waise vaise thoda thodi zara jara abhi tak kabhi hamesha ekdum bohot shukriya " +
            "dhanyavad maaf kripya namaste swagat bhejo bhej bheja bolo bol bola bolna batao bata " +
            "bataya sunao suno dekho dekh dekha dekhna chalo chal chalta chalti aao aana aaya aayi " +
            "jao jana gaya gayi ruko ruk rukna lo lena liya diya do dena dega degi theek thik achha " +
            "accha acha bura nahi nahin haan haa ji nhi kyun kyu kaun kaha kahan kab kaise kaisa kaisi " +
            "kitna jab tab agar toh to phir fir lekin par magar aur ya bhi hi na mat sirf bahut bohot " +
            "zyada kam bada badi chhota chhoti naya nayi purana purani pura poora aadha sabse sabko " +
            "hum humare tumhare mera meri mere tera teri tere uska uski uske unka unki apna apni apne " +
            "yeh ye woh wo yahan wahan idhar udhar upar neeche andar bahar saath bina liye wajah " +
            "isliye kyunki samajh samjha samjhe pata malum yaad bhool bhul socho soch socha chahiye " +
            "karo kar karna kiya kiye karta karti rahe raha rahi rahega hoon hun ho hai hain tha thi " +
            "the hoga milte milenge milna baat baatein pehla doosra teesra ek do teen char paanch das " +
            "sau hazaar rupaye rupay phone mobile call message msg whatsapp insta reel video photo pic " +
            "selfie gaana gana movie film dekhne sone khane peene padhai exam school college office " +
            "kaam naukri shaadi birthday party mubarak badhai congrats shabash wah arrey arre oye abe " +
            "yaar bhai bro dude"
        ).split(' ')
        // rank advances only for new words, so duplicates use no rank: the first word scores 2000,
        // the second 1999, and from about the 1950th distinct word on every word gets the floor of
        // 50.
        var rank = 0
        for (w in seed + hinglish) {
            if (w.isEmpty()) continue
            // Keys are lowercased, so the seed "I" is stored as "i".
            val k = w.lowercase()
            if (k !in base) {
                base[k] = (2000 - rank).coerceAtLeast(50)
                rank++
            }
        }
        // Runs on the constructing thread before the loader starts, so learned and pairs are
        // filled before the constructor returns.
        load()
        // Load the big resources on a background thread.
        Thread { loadAssets() }.apply { isDaemon = true }.start()
    }

    /**
     * Three separate try blocks, so a missing or unreadable asset leaves only its own fields at
     * their empty defaults.
     */
    private fun loadAssets() {
        try {
            val c = HashMap<String, Int>()
            appCtx.assets.open("words_common.txt").bufferedReader().useLines { seq ->
                var r = 0
                seq.forEach { w -> if (w.isNotBlank()) { c[w.trim()] = (1500 - r / 2).coerceAtLeast(700); r++ } }
            }
            common = c
        } catch (_: Exception) {}

        try {
            val words = ArrayList<String>(115000)
            appCtx.assets.open("words_en.txt").bufferedReader().useLines { seq ->
                seq.forEach { if (it.isNotBlank()) words.add(it.trim()) }
            }
            // Sorting first also leaves each first-letter bucket sorted, because buckets are
            // filled in list order.
            words.sort()
            val set = HashSet<String>(words.size * 2)
            set.addAll(words)
            val buckets = Array(26) { ArrayList<String>() }
            for (w in words) {
                // Subtracting chars gives an Int, so uppercase, digits or accented first letters
                // fall outside 0..25 and are skipped.
                val ix = w[0] - 'a'
                if (ix in 0..25) buckets[ix].add(w)
            }
            // Each field is assigned only after it is fully built.
            extra = words.toTypedArray()
            byFirst = Array(26) { buckets[it] }
            extraSet = set
        } catch (_: Exception) {}

        try {
            val m = HashMap<String, MutableList<String>>()
            appCtx.assets.open("bigrams_en.txt").bufferedReader().useLines { seq ->
                for (line in seq) {
                    // Lines have the form "key: w1 w2 ..." and lines starting with # are ignored;
                    // only the key is lowercased.
                    if (line.isBlank() || line.startsWith("#")) continue
                    val i = line.indexOf(':')
                    if (i < 0) continue
                    val key = line.substring(0, i).trim().lowercase()
                    val nexts = line.substring(i + 1).trim().split(' ').filter { it.isNotEmpty() }
                    // A key repeated on several lines accumulates all its next words.
                    m.getOrPut(key) { ArrayList() }.addAll(nexts)
                }
            }
            // distinct keeps first-seen order, and that order matters because suggest scores
            // bigram chips by index.
            nextMap = m.mapValues { it.value.distinct() }
        } catch (_: Exception) {}
    }

    /** Scored candidates for a swipe whose start key is one of [firsts] and end key one of [lasts]. */
    fun glideCandidates(firsts: String, lasts: String, prev: String?): List<Pair<String, Int>> {
        // Gathers every word that fits the swipe's start and end keys from every source and
        // returns it unsorted, leaving the ranking to the caller.
        val p = prev?.lowercase()
        val out = HashMap<String, Int>()
        // Accepts only words of at least two plain lowercase a..z letters, so apostrophe forms and
        // capitalised entries never match.
        val ok = { w: String ->
            w.length >= 2 && firsts.indexOf(w[0]) >= 0 && lasts.indexOf(w[w.length - 1]) >= 0 &&
                w.all { it in 'a'..'z' }
        }
        // Base words are written first; later sources use putIfAbsent, so the first source to
        // supply a word sets its score.
        for (w in base.keys) if (ok(w)) out[w] = score(w, p)
        for (w in common.keys) if (ok(w)) out.putIfAbsent(w, score(w, p))
        for (w in learned.keys) if (ok(w)) out.putIfAbsent(w, score(w, p))
        // Only the buckets for the possible start letters are scanned, not the whole extra list.
        for (f in firsts) {
            val ix = f - 'a'
            if (ix in 0..25) {
                for (w in byFirst[ix]) if (ok(w)) out.putIfAbsent(w, score(w, p))
            }
        }
        // Apostrophe-less contraction keys get a fixed 1800 that overwrites any earlier score;
        // keys that are also plain words are skipped.
        for (k in contractions.keys) if (k !in riskyContractions && ok(k)) out[k] = 1800
        return out.entries.map { it.key to it.value }
    }

    /**
     * Returns the apostrophe form, or null for an unknown key or one that is also a plain word.
     */
    fun contractionOf(low: String): String? =
        if (low in riskyContractions) null else contractions[low]

    fun suggest(prev: String?, prefix: String, max: Int = 3, prev2: String? = null): List<String> {
        val p = prev?.lowercase()
        val p2 = prev2?.lowercase()

        // With an empty prefix, builds next-word chips in this order: learned pairs by count,
        // trigram, bigram, seed defaults, then the fallback list. For example, prev "i" with no
        // pairs or assets gives [am, will, have], and a null prev gives [I, the, you].
        if (prefix.isEmpty()) {
            val out = LinkedHashSet<String>()
            if (p != null) {
                // Pair keys are stored lowercased with a single space, so "$p " selects exactly
                // the pairs whose first word is p.
                pairs.entries.filter { it.key.startsWith("$p ") }
                    .sortedByDescending { it.value }.take(max)
                    .forEach { out.add(it.key.substring(p.length + 1)) }
                // trigram lookup on the two previous words
                if (p2 != null) nextMap["$p2 $p"]?.forEach { if (out.size < max + 2) out.add(it) }
                // Each model stops adding once the set holds max+2 words, and the LinkedHashSet
                // drops repeats while keeping first-added order.
                nextMap[p]?.forEach { if (out.size < max + 2) out.add(it) }     // bigram model
                nextDefaults[p]?.forEach { if (out.size < max + 2) out.add(it) } // seed fallback
            }
            for (w in fallbackNext) { if (out.size >= max) break; out.add(w) }
            return out.take(max)
        }

        // With a non-empty prefix, collects strictly longer completions, ranks them, and then
        // decides whether the typed text or the best guess goes first.
        val low = prefix.lowercase()
        val known = isKnown(low)
        val comps = ArrayList<Pair<String, Int>>()

        // The containsKey checks make each word enter from just one of the three maps.
        for (w in base.keys) if (w.length > low.length && w.startsWith(low)) comps.add(w to score(w, p))
        for (w in common.keys) if (w.length > low.length && w.startsWith(low) && !base.containsKey(w)) comps.add(w to score(w, p))
        for (w in learned.keys) if (w.length > low.length && w.startsWith(low) && !base.containsKey(w) && !common.containsKey(w)) comps.add(w to score(w, p))

        // Reads the volatile field once, so a replacement by the loader during the search cannot
        // mix two arrays.
        val ex = extra
        if (ex.isNotEmpty() && low.length >= 2) {
            var lo = 0; var hi = ex.size
            // Lower-bound search for the first index whose word is >= low; for example, [ab, abc,
            // abd, b] with low "ab" gives 0, and all words with that prefix follow it
            // contiguously.
            while (lo < hi) { val m = (lo + hi) ushr 1; if (ex[m] < low) lo = m + 1 else hi = m }
            var i = lo; var seen = 0
            // seen counts only words actually added, capping the candidates taken from the list at
            // 600.
            while (i < ex.size && ex[i].startsWith(low) && seen < 600) {
                val w = ex[i]
                if (w.length > low.length && !base.containsKey(w) && !common.containsKey(w) && !learned.containsKey(w)) {
                    // Shorter completions score higher: "hello" for "hel" gets 200 - 2*12 = 176,
                    // with a floor of 5, plus 800 if the bigram list for prev contains it.
                    val s = (200 - (w.length - low.length) * 12).coerceAtLeast(5) +
                            (if (p != null && nextMap[p]?.contains(w) == true) 800 else 0)
                    comps.add(w to s); seen++
                }
                i++
            }
        }
        // Bigram "next word" chips ranked above prefix matches when the word fits what's typed.
        if (p != null) nextMap[p]?.forEachIndexed { idx, w ->
            if (w.startsWith(low) && w.length > low.length) comps.add(w to (1800 - idx * 40))
        }
        if (comps.size > 1) comps.sortByDescending { it.second }
        // Typed casing is applied here, so "Hel" yields "Hello".
        val best = comps.take(max).map { matchCase(prefix, it.first) }.toMutableList()

        // Typo-tolerant completions: if still short, add close spellings by edit distance.
        if (best.size < max && low.length >= 3) {
            // The m !in best check compares the case-matched form, so a spelling already present
            // is not added twice.
            for (f in fuzzy(low, p)) {
                val m = matchCase(prefix, f)
                if (best.size < max && m !in best) best.add(m)
            }
        }

        val out = ArrayList<String>()
        // A known word stays first; otherwise the top guess leads, so an unknown "teh" whose best
        // match is "the" gives [the, teh, ...].
        if (known) {
            out.add(prefix)
            for (x in best) if (out.size < max) out.add(x)
        } else {
            if (best.isNotEmpty()) out.add(best[0])   // autocorrect-ish first
            out.add(prefix)
            for (x in best.drop(1)) if (out.size < max) out.add(x)
        }
        // distinct removes any word present more than once before trimming to max.
        return out.distinct().take(max)
    }

    /**
     * Auto-correct a just-finished word (dictionary spell check).
     * Returns the replacement, or null if the word looks fine / should be left.
     */
    fun correct(prev: String?, word: String): String? {
        // Returns a replacement for a finished word, or null to leave it as typed.
        if (word.isEmpty()) return null
        val low = word.lowercase()

        // Runs before the length and letter checks, so two-letter keys like "im" still expand;
        // "Dont" gives "Don't".
        contractions[low]?.let { exp ->
            if (low in riskyContractions) return null
            return if (word.length > 1 && word.any { it.isUpperCase() } && low != "")
                exp.replaceFirstChar { it.uppercase() } else exp
        }

        // Words shorter than three letters are never spell-corrected.
        if (word.length < 3) return null
        // only auto-fix plain words made of letters
        if (!word.all { it.isLetter() }) return null
        // leave ALL-CAPS / mixed-case tokens (USA, iPhone) alone
        if (word.drop(1).any { it.isUpperCase() }) return null
        // already a real word? leave it
        if (isKnown(low)) return null

        // Allows one insertion, deletion, substitution or adjacent swap, so "wrod" can become
        // "word"; the highest-scored match wins.
        val best = fuzzy(low, prev?.lowercase(), maxDist = 1).firstOrNull() ?: return null
        return matchCase(word, best)
    }

    /**
     * Learned words count from a count of 1; words still pending do not count.
     */
    fun isKnown(word: String): Boolean {
        val k = word.lowercase()
        return k in base || k in common || k in extraSet || (learned[k] ?: 0) >= 1
    }

    /**
     * Uses base rank, else common rank, else 40, then adds 300 per learned count and 800 per pair
     * count; a base-1900 word learned twice with pair count 3 scores 1900 + 600 + 2400 = 4900.
     */
    private fun score(w: String, prev: String?): Int {
        var s = (base[w] ?: common[w] ?: 40) + (learned[w] ?: 0) * 300
        if (prev != null) s += (pairs["$prev $w"] ?: 0) * 800
        return s
    }

    /**
     * Returns up to three dictionary words within maxDist edits of low, ordered by score.
     */
    private fun fuzzy(low: String, prev: String?, maxDist: Int = 1): List<String> {
        val res = ArrayList<Pair<String, Int>>()
        fun check(w: String) {
            // The cheap length check runs before the quadratic distance call.
            if (w == low || abs(w.length - low.length) > maxDist) return
            // short words must keep their first char to keep false positives low
            if (w[0] != low[0] && low.length <= 3) return
            if (distance(low, w) <= maxDist) res.add(w to score(w, prev))
        }
        // A word found in several sources gets the same score each time, so distinct after sorting
        // leaves one copy.
        base.keys.forEach(::check)
        common.keys.forEach(::check)
        learned.keys.forEach(::check)
        // Only the bucket for low's first letter is scanned, so words in extra are never offered
        // with a different first letter.
        val bucketIx = low[0] - 'a'
        if (bucketIx in 0..25) {
            for (w in byFirst[bucketIx]) {
                if (abs(w.length - low.length) <= maxDist && w != low &&
                    distance(low, w) <= maxDist) res.add(w to score(w, prev))
            }
        }
        return res.sortedByDescending { it.second }.map { it.first }.distinct().take(3)
    }

    /**
     * Optimal string alignment distance: d[i][j] is the number of edits turning a's first i chars
     * into b's first j.
     */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) d[i][0] = i
        for (j in 0..b.length) d[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val c = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = min(d[i - 1][j] + 1, min(d[i][j - 1] + 1, d[i - 1][j - 1] + c))
            // Counting a swap of two adjacent chars as one edit makes "form" and "from" distance 1
            // instead of 2.
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                d[i][j] = min(d[i][j], d[i - 2][j - 2] + 1)  // transposition
        }
        return d[a.length][b.length]
    }

    /**
     * Needs a non-empty src, since first() throws on an empty string; the callers pass a non-empty
     * prefix or a word of at least three letters.
     */
    private fun matchCase(src: String, w: String): String =
        when {
            // A single capital, such as "I", takes the capitalise branch instead of full
            // uppercase.
            src.length > 1 && src.all { it.isUpperCase() } -> w.uppercase()
            src.first().isUpperCase() -> w.replaceFirstChar { it.uppercase() }
            else -> w
        }

    /**
     * A word not in base and not yet learned goes to pending first; "gonna" seen once has pending
     * 1 and seen twice moves to learned with count 1.
     */
    fun learn(prev: String?, word: String) {
        val k = word.lowercase()
        if (k.length < 2 || !k.all { it.isLetter() || it == '\'' }) return  // never learn symbols/numbers
        if (k !in base && k !in learned) {
            // quarantine: only learn after seen twice (kills one-off typos)
            val c = (pending[k] ?: 0) + 1
            if (c >= 2) { learned[k] = 1; pending.remove(k) } else pending[k] = c
        } else learned[k] = (learned[k] ?: 0) + 1
        // The pair is counted only if the word is known after this update, so a first sighting of
        // an unfamiliar word records no pair, while a word from the asset list does.
        if (prev != null && prev.length >= 1 && isKnown(k)) {
            val key = "${prev.lowercase()} $k"
            pairs[key] = (pairs[key] ?: 0) + 1
        }
        dirty = true
    }

    /** Marks a word as known so it is no longer auto-corrected. */
    fun reject(word: String) {
        val k = word.lowercase()
        if (k.length < 2) return
        learned[k] = (learned[k] ?: 0) + 2
        dirty = true
    }

    fun clearLearned() {
        // dirty is cleared because nothing is left to write; base and the asset data stay as they
        // are.
        learned.clear(); pairs.clear(); pending.clear(); dirty = false
        file.delete()
    }

    fun save() {
        if (!dirty) return
        try {
            // Pruning keeps the 5000 highest-count words and 8000 highest-count pairs; it changes
            // memory even if the write below fails.
            if (learned.size > 5000) {
                for (e in learned.entries.sortedBy { it.value }.take(learned.size - 5000)) learned.remove(e.key)
            }
            if (pairs.size > 8000) {
                for (e in pairs.entries.sortedBy { it.value }.take(pairs.size - 8000)) pairs.remove(e.key)
            }
            // Writes one tab-separated line per entry; pair keys hold a space, not a tab, so every
            // line has three fields.
            file.bufferedWriter().use { w ->
                for ((k, v) in learned) w.write("w\t" + k + "\t" + v + "\n")
                for ((k, v) in pairs) w.write("p\t" + k + "\t" + v + "\n")
            }
            // Reached only after a full write, so a failed save leaves dirty set and the next save
            // tries again.
            dirty = false
        } catch (_: Exception) {}
    }

    /**
     * Restores the counts that save wrote.
     */
    private fun load() {
        try {
            if (!file.exists()) return
            file.forEachLine { line ->
                val p = line.split('\t')
                // Lines without exactly three fields, lines with a count that is not an integer,
                // and lines with an unknown tag are skipped.
                if (p.size == 3) {
                    val v = p[2].toIntOrNull() ?: return@forEachLine
                    when (p[0]) {
                        "w" -> learned[p[1]] = v
                        "p" -> pairs[p[1]] = v
                    }
                }
            }
        } catch (_: Exception) {}
    }

    // Likely next word after a common (frequency-ranked) word. Used when
    // there's no learned history yet, so next-word prediction works on day 1.
    private val nextDefaults: Map<String, List<String>> = mapOf(
        "i" to listOf("am", "will", "have"),
        "you" to listOf("are", "can", "have"),
        "how" to listOf("are", "is", "much"),
        "what" to listOf("is", "are", "do"),
        "where" to listOf("are", "is", "do"),
        "thank" to listOf("you", "so", "god"),
        "good" to listOf("morning", "night", "luck"),
        "see" to listOf("you", "it", "the"),
        "kya" to listOf("hai", "hua", "kar"),
        "kaise" to listOf("ho", "hai", "hain"),
        "main" to listOf("hoon", "bhi", "nahi"),
        "tum" to listOf("kahan", "kaise", "ho"),
        "aap" to listOf("kaise", "kahan", "ho"),
        "theek" to listOf("hai", "hoon", "ho"),
        "kuch" to listOf("nahi", "bhi", "aur"),
        "acha" to listOf("hai", "laga", "ji"),
        "it" to listOf("is", "was", "will"),
        "the" to listOf("same", "best", "first"),
        "is" to listOf("it", "there", "this"),
        "are" to listOf("you", "we", "they")
    )
    /**
     * Fills next-word chips last, and alone when there is no previous word; its casing is returned
     * as written.
     */
    private val fallbackNext = listOf("I", "the", "you")

    /**
     * Keys are apostrophe-less spellings; correct, contractionOf and glideCandidates all look them
     * up here.
     */
    private val contractions: Map<String, String> = mapOf(
        "im" to "I'm", "ive" to "I've", "ill" to "I'll",
        "dont" to "don't", "cant" to "can't", "wont" to "won't",
        "didnt" to "didn't", "doesnt" to "doesn't", "isnt" to "isn't", "wasnt" to "wasn't",
        "arent" to "aren't", "couldnt" to "couldn't", "wouldnt" to "wouldn't", "shouldnt" to "shouldn't",
        "thats" to "that's", "whats" to "what's", "youre" to "you're", "theyre" to "they're",
        "havent" to "haven't", "hasnt" to "hasn't", "well" to "we'll", "were" to "we're",
        "lets" to "let's", "theres" to "there's", "heres" to "here's", "werent" to "weren't"
    )
    /**
     * These keys are also plain words, so correct and contractionOf never expand them and
     * glideCandidates never offers them.
     */
    private val riskyContractions = setOf("ill", "well", "were")


}
