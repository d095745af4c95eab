/*
 * Pairs the parsed WSDLs of a workset's old and new sides and writes the result as JSON.
 * worksetToJson calls formatMatches to build the pairs and caches them. For each pair it writes
 * each present side through formatWsdlEntry; when both sides are present it also diffs them and
 * records an impact level. While writing, formatWsdlEntry adds files to each match entry's used
 * list. formatMatches uses the file sets filled by WsdlWebProcessor.makeMatchEntry to split each
 * side's uploads into used and unused. File names shown to the user are the sort keys throughout,
 * and sizes are written as grouped decimal strings.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.errors.ErrorRecord;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.MatchEntry;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.UsedUnused;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;
import com.zenvetia.changeimpact.wsdldiffweb.process.WsdlWebProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class FormatToJSONUtils
{
    /**
     * Builds an object with "matches", "old" and "nue" keys. Every match object carries "id". The
     * "old" and "nue" keys appear only for sides that have a WSDL, and "impact" appears only when
     * both do. The call has side effects: it runs diffs, stores them on the Match objects and
     * writes marker files into the workset's work directory.
     */
    public static JSONObject worksetToJson(Workset workset) throws Exception
    {
        Matches matches = formatMatches(workset.getOldSide(), workset.getNueSide());

        // cache the matches under the workset id
        CacheWithAsyncDiskBacking.put(workset.getId() + ".MATCHES", matches);

        JSONObject ret = new JSONObject();

        JSONArray ms = new JSONArray();
        ret.put("matches", ms);

        for (Match m : matches.matches)
        {
            // ome : old match entry
            // nme : new match entry
            MatchEntry ome = m.old, nme = m.nue;

            JSONObject jo = new JSONObject();
            jo.put("id", m.id);

            // As a side effect, formatWsdlEntry appends the WSDL's own file and each listed
            // dependency file to the entry's used list.
            if (ome.wsdl != null)
            {
                jo.put("old", formatWsdlEntry(ome.wsdl, ome.used));
            }
            if (nme.wsdl != null)
            {
                jo.put("nue", formatWsdlEntry(nme.wsdl, nme.used));
            }

            if (ome.wsdl != null && nme.wsdl != null)
            {
                WSDLDiff diff = new WSDLDiff();
                Log.info("Going to diff " + ome.wsdl.getTargetNamespace() + " vs. " + nme.wsdl.getTargetNamespace());
                ChangeItem ci = diff.makeDiff(ome.wsdl, nme.wsdl);
                // The diff result is stored on the Match, the same object that was just put in the
                // cache.
                m.change = ci;

                File workDir = FileUtils.getWorkDir(workset.getId());
                // An empty marker file named after the match id records that this pair has a diff.
                // If the file already exists, createNewFile returns false rather than failing, and
                // that result is ignored here.
                new File(workDir, m.id + ".has-diff").createNewFile();

                // Nested change types are collected on ci first; the per-area lookups below then
                // query them.
                ChangeItemUtils.collectNestedChangeTypes(ci);

                // determine highest "impact" level
                Set<ChangeType> operationGeneral = ChangeItemUtils.getNestedChangeTypes(ci, "OPERATION", null);
                Set<ChangeType> operationInput = ChangeItemUtils.getNestedChangeTypes(ci, "OPERATION", "INPUT");
                Set<ChangeType> operationOutput = ChangeItemUtils.getNestedChangeTypes(ci, "OPERATION", "OUTPUT");
                Set<ChangeType> operationFault = ChangeItemUtils.getNestedChangeTypes(ci, "OPERATION", "FAULT");
                // Input and general operation changes are rated with the flag true, output and
                // fault changes with false. A null set of change types yields a null rating
                // instead of calling changeTypesToImpactType.
                ImpactType iti = operationInput != null ? ChangeItemUtils.changeTypesToImpactType(operationInput, true) : null;
                ImpactType ito = operationOutput != null ? ChangeItemUtils.changeTypesToImpactType(operationOutput, false) : null;
                ImpactType itf = operationFault != null ? ChangeItemUtils.changeTypesToImpactType(operationFault, false) : null;
                ImpactType itg = operationGeneral != null ? ChangeItemUtils.changeTypesToImpactType(operationGeneral, true) : null;

                // The four ratings are folded pairwise into one. If the fold ends in null, the
                // match is reported as OK.
                ImpactType hi = ChangeItemUtils.highestImpact(iti, ito);
                hi = ChangeItemUtils.highestImpact(hi, itf);
                hi = ChangeItemUtils.highestImpact(hi, itg);

                jo.put("impact", hi != null ? hi.toString() : ImpactType.OK.toString());

            }
            ms.add(jo);
        }

        // Each side's used and unused lists are sorted in place before being written, so the lists
        // inside the Matches object are reordered too.
        JSONObject old = new JSONObject();
        JSONArray uja = new JSONArray();
        old.put("used", uja);
        JSONArray uuja = new JSONArray();
        old.put("unused", uuja);
        ret.put("old", old);
        UsedUnused uu = matches.old;
        sortFiles(uu.used);
        sortFiles(uu.unused);
        uu.used.forEach(u -> uja.add(formatOneFile(u)));
        uu.unused.forEach(u -> uuja.add(formatOneFile(u)));

        JSONObject nue = new JSONObject();
        JSONArray uja2 = new JSONArray();
        nue.put("used", uja2);
        JSONArray uuja2 = new JSONArray();
        nue.put("unused", uuja2);
        ret.put("nue", nue);
        // The new side gets the same layout and ordering as the old side above.
        uu = matches.nue;
        sortFiles(uu.used);
        sortFiles(uu.unused);
        uu.used.forEach(u -> uja2.add(formatOneFile(u)));
        uu.unused.forEach(u -> uuja2.add(formatOneFile(u)));

        Log.info("Completed.");
        return ret;
    }

    /**
     * Writes name, size and type for one WSDL, a name-sorted "used" list of its dependency files,
     * and an "errors" list. It also appends the WSDL's file and each dependency file it lists to
     * usedFiles, a list the caller owns and keeps.
     */
    public static JSONObject formatWsdlEntry(WSDL wsdl, List<UploadedFile> usedFiles)
    {
        JSONObject entry = new JSONObject();
        UploadedFile wuf = wsdl.getSource();
        entry.put("name", wuf.getFileNameForUser());
        // %,d groups digits according to the default locale; for example, 1234567 bytes becomes
        // "1,234,567" in an English locale.
        String sz = String.format("%,d", wuf.getFileOnDisk().length());
        entry.put("size", sz);
        entry.put("type", "WSDL");
        usedFiles.add(wuf);

        JSONArray used = new JSONArray();

        Set<WSDL> usedWsdls = wsdl.getUsedWsdls();
        for (WSDL uw : usedWsdls)
        {
            UploadedFile wuf2 = uw.getSource();
            String fnfu = wuf2.getFileNameForUser();
            // Dependencies are deduplicated by user-visible name with exact case. When two sources
            // share a shown name, only the first one is listed and added to usedFiles.
            if (alreadyContains(used, fnfu)) continue;
            JSONObject jo2 = new JSONObject();
            jo2.put("name", fnfu);
            String sz2 = String.format("%,d", wuf2.getFileOnDisk().length());
            jo2.put("size", sz2);
            jo2.put("type", "WSDL");
            used.add(jo2);
            usedFiles.add(wuf2);
        }

        Set<WSDLSchema> usedSchemas = wsdl.getUsedSchemas();
        for (WSDLSchema us : usedSchemas)
        {
            UploadedFile suf2 = us.getSource();
            String fnfu = suf2.getFileNameForUser();
            if (alreadyContains(used, fnfu)) continue;
            // Schemas whose source reports isEmbedded are left out of both the JSON list and
            // usedFiles. The name check above does not add anything, so running it first changes
            // nothing.
            if (suf2.isEmbedded()) continue;
            JSONObject jo2 = new JSONObject();
            jo2.put("name", fnfu);
            String sz2 = String.format("%,d", suf2.getFileOnDisk().length());
            jo2.put("size", sz2);
            jo2.put("type", "XSD");
            used.add(jo2);
            usedFiles.add(suf2);
        }

        // The raw List cast lets the JSONArray be sorted with a JSONObject comparator. Every
        // element added above is a JSONObject with a String "name", so the casts in compare hold;
        // the comparison ignores case.
        Collections.sort((List) used, new Comparator<JSONObject>()
        {
            @Override public int compare(JSONObject o1, JSONObject o2)
            {
                String s1 = (String) o1.get("name");
                String s2 = (String) o2.get("name");
                return s1.compareToIgnoreCase(s2);
            }
        });

        entry.put("used", used);

        JSONArray jae = new JSONArray();
        IErrorReporter er = wsdl.getErrorReporter();
        List<ErrorRecord> errors = er.getErrors();
        // An error record equal, by equals and hashCode, to one already written is skipped, and
        // first-occurrence order is kept. A null error list gives an empty "errors" array.
        Set<ErrorRecord> seen = new HashSet<>();
        if (errors != null) for (ErrorRecord e : errors)
        {
            if (seen.contains(e)) continue;
            JSONObject je = new JSONObject();
            je.put("type", e.type.toString());
            je.put("path", e.path);
            je.put("message", e.message);
            jae.add(je);
            seen.add(e);
        }
        entry.put("errors", jae);
        return entry;
    }

    /**
     * Linear scan over the objects built so far, so the dedup work grows with the square of the
     * dependency count. fnfu must not be null, because equals is called on it.
     */
    private static boolean alreadyContains(JSONArray used, String fnfu)
    {
        for (int i = 0; i < used.size(); i++)
        {
            JSONObject jo = (JSONObject) used.get(i);
            String name = (String) jo.get("name");
            if (fnfu.equals(name)) return true;
        }
        return false;
    }

    public static JSONArray formatWsdls(Workset workset)
    {
        Side oldSide = workset.getOldSide();
        List<UploadedFile> ufs = oldSide.getUploadedFiles();
        List<UploadedFile> oldWsdls = new ArrayList<UploadedFile>();
        for (UploadedFile file : ufs)
        {
        }

        Side nueSide = workset.getNueSide();
        ufs = nueSide.getUploadedFiles();
        List<UploadedFile> nueWsdls = new ArrayList<UploadedFile>();
        for (UploadedFile file : ufs)
        {
        }

        JSONArray ret = new JSONArray();
        HashSet<UploadedFile> matchedNue = new HashSet<UploadedFile>();
        for (int i = 0; i < oldWsdls.size(); i++)
        {
            UploadedFile opwsdl = oldWsdls.get(i);
            UploadedFile npwsdl = WsdlWebProcessor.findParsedWsdlMatch(opwsdl, nueWsdls);
            JSONObject opwa = new JSONObject();
            if (opwsdl != null)
            {
                JSONObject jo = new JSONObject();
                jo.put("name", opwsdl.getFileNameForUser());
                opwa.put("old", jo);
            }
            else
            {
                opwa.put("old", null);
            }
            if (npwsdl != null)
            {
                JSONObject jo = new JSONObject();
                jo.put("name", npwsdl.getFileNameForUser());
                opwa.put("nue", jo);
                matchedNue.add(npwsdl);
            }
            else
            {
                opwa.put("nue", null);
            }
            ret.add(opwa);
        }

        for (int i = 0; i < nueWsdls.size(); i++)
        {
            UploadedFile npwsdl = nueWsdls.get(i);
            if (matchedNue.contains(npwsdl)) continue;

            JSONObject opwa = new JSONObject();
            JSONObject jo = new JSONObject();
            jo.put("name", npwsdl.getFileNameForUser());
            opwa.put("nue", jo);
            opwa.put("old", null);
            ret.add(opwa);
        }

        // removes entries where neither side has a file
        for (Iterator it = ret.iterator(); it.hasNext();)
        {
            JSONObject jo = (JSONObject) it.next();
            if (jo.get("old") == null && jo.get("nue") == null)
            {
                it.remove();
            }
        }

        return ret;
    }

    /**
     * Uses the same name and size formatting as formatWsdlEntry, without a "type" field.
     */
    public static JSONObject formatOneFile(UploadedFile uf)
    {
        JSONObject jo2 = new JSONObject();
        jo2.put("name", uf.getFileNameForUser());
        String sz2 = String.format("%,d", uf.getFileOnDisk().length());
        jo2.put("size", sz2);
        return jo2;
    }

    /**
     * Returns every old and new WSDL in exactly one match, either paired or alone, along with each
     * side's uploads split into used and unused. The usedOldFiles and usedNueFiles sets are filled
     * only by the makeMatchEntry calls below.
     */
    public static Matches formatMatches(Side oldSide, Side nueSide)
    {
        Matches ret = new Matches();

        Set<UploadedFile> usedOldFiles = new HashSet<>();
        Set<UploadedFile> usedNueFiles = new HashSet<>();

        List<WSDL> ows = oldSide.getParsedWsdls();
        List<WSDL> nws = nueSide.getParsedWsdls();

        Set<WSDL> matchedWsdls = new HashSet<>();

        // When each side has exactly one WSDL, the two are paired however different they are. Any
        // other count, including zero on one side, goes through distance matching, where a pair
        // needs close enough names.
        if (ows.size() != 1 || nws.size() != 1)
        {
            int[][] distance = new int[ows.size()][nws.size()];
            for (int i = 0; i < ows.size(); i++)
            {
                WSDL w1 = ows.get(i);
                String w1tn = w1.getTargetNamespace();
                String w1fn = w1.getSource().getFileNameForUser();
                for (int j = 0; j < nws.size(); j++)
                {
                    WSDL w2 = nws.get(j);
                    if (w2 == null) continue;
                    String w2tn = w2.getTargetNamespace();
                    String w2fn = w2.getSource().getFileNameForUser();
                    // HumanoidDistance with ratio 0.25 returns Integer.MAX_VALUE when the strings
                    // are too far apart. If either distance comes back that way, the cell is ruled
                    // out.
                    int d1 = HumanoidDistance.distance(w1tn, w2tn, 0.25);
                    int d2 = HumanoidDistance.distance(w1fn, w2fn, 0.25);

                    // both the target namespace and the file name must be close enough;
                    // the target namespace weighs more than the file name
                    if (d1 == Integer.MAX_VALUE || d2 == Integer.MAX_VALUE)
                    {
                        distance[i][j] = Integer.MAX_VALUE;
                    }
                    else
                    {
                        // The namespace distance counts ten times the file-name distance. For
                        // example, a namespace distance of 2 and a file distance of 15 give 35,
                        // which beats a namespace distance of 4 and a file distance of 0 at 40.
                        distance[i][j] = 10 * d1 + d2;
                    }
                }
            }

            // Greedy matching. Each round takes the smallest finite cell, which is the first in
            // row-major order on ties because the test is strict. It pairs those two WSDLs, then
            // blanks that row and column so neither can be paired again. The loop ends when every
            // cell is Integer.MAX_VALUE, leaving minI null.
            for (;;)
            {
                int min = Integer.MAX_VALUE;
                Integer minI = null;
                Integer minJ = null;
                for (int i = 0; i < ows.size(); i++)
                {
                    for (int j = 0; j < nws.size(); j++)
                    {
                        if (distance[i][j] < min)
                        {
                            min = distance[i][j];
                            minI = i;
                            minJ = j;
                        }
                    }
                }
                if (minI == null) break;

                Match match = WsdlWebProcessor.makeMatchEntry(ows.get(minI), nws.get(minJ), usedOldFiles, usedNueFiles);
                ret.matches.add(match);

                matchedWsdls.add(ows.get(minI));
                matchedWsdls.add(nws.get(minJ));

                for (int i = 0; i < ows.size(); i++) distance[i][minJ] = Integer.MAX_VALUE;
                for (int j = 0; j < nws.size(); j++) distance[minI][j] = Integer.MAX_VALUE;
            }
        }
        else
        {
            Match match = WsdlWebProcessor.makeMatchEntry(ows.get(0), nws.get(0), usedOldFiles, usedNueFiles);
            ret.matches.add(match);
            matchedWsdls.add(ows.get(0));
            matchedWsdls.add(nws.get(0));
        }

        // WSDLs left unpaired, whether too far from everything or in surplus, become one-sided
        // matches, old-side ones first.
        for (WSDL w : ows)
        {
            if (!matchedWsdls.contains(w))
            {
                Match match = WsdlWebProcessor.makeMatchEntry(w, null, usedOldFiles, usedNueFiles);
                ret.matches.add(match);
            }
        }
        for (WSDL w : nws)
        {
            if (!matchedWsdls.contains(w))
            {
                Match match = WsdlWebProcessor.makeMatchEntry(null, w, usedOldFiles, usedNueFiles);
                ret.matches.add(match);
            }
        }

        // An upload counts as used if makeMatchEntry placed it in that side's set; all other
        // uploads are unused. Upload order is kept here and only changed later by sortFiles.
        List<UploadedFile> ufs = oldSide.getUploadedFiles();
        for (UploadedFile uf : ufs)
        {
            if (!usedOldFiles.contains(uf)) ret.old.unused.add(uf);
            else ret.old.used.add(uf);
        }

        ufs = nueSide.getUploadedFiles();
        for (UploadedFile uf : ufs)
        {
            if (!usedNueFiles.contains(uf)) ret.nue.unused.add(uf);
            else ret.nue.used.add(uf);
        }

        // Orders matches by old file name when both have an old WSDL, then by new file name when
        // both have a new one; otherwise it returns 0. The comparison is case-sensitive, unlike
        // sortFiles.
        ret.matches.sort(new Comparator<Match>()
        {
            @Override
            public int compare(Match o1, Match o2)
            {
                int cmp;
                WSDL ow = o1.old.wsdl;
                WSDL nw = o2.old.wsdl;
                if (ow != null && nw != null)
                {
                    cmp = ow.getSource().getFileNameForUser().compareTo(nw.getSource().getFileNameForUser());
                    if (cmp != 0) return cmp;
                }

                ow = o1.nue.wsdl;
                nw = o2.nue.wsdl;
                if (ow != null && nw != null)
                {
                    cmp = ow.getSource().getFileNameForUser().compareTo(nw.getSource().getFileNameForUser());
                    if (cmp != 0) return cmp;
                }

                return 0;
            }
        });

        return ret;
    }

    /**
     * Sorts in place by user-visible name, ignoring case.
     */
    private static void sortFiles(List<UploadedFile> used)
    {
        Collections.sort(used, new Comparator<UploadedFile>()
        {
            @Override public int compare(UploadedFile o1, UploadedFile o2)
            {
                return o1.getFileNameForUser().compareToIgnoreCase(o2.getFileNameForUser());
            }
        });
    }
}
