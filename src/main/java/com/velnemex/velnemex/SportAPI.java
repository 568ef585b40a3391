/*
 * Turns numeric game-segment ids into scoring rules, end markers, score-confirmation prompts and
 * per-scheme segment schedules across many sports. Every id is a compile-time int constant, and
 * within each family the numbers rise in play order; getPromptForSegment depends on that by
 * comparing ids with a plain less-than. getGameSegmentsFromSport produces the ordered schedule for
 * a scheme name. getPromptForSegment picks the earlier marker whose score should be confirmed when
 * play moves to a new segment, and getPromptTitle turns that marker into question text through the
 * SSAPI lookup held in mAPI. getEndOfSegmentForSegment and getBoxScoreGameSegmentForGameSegment
 * convert in opposite directions between a segment's start id, its variant ids and its end id;
 * apart from mAPI nothing is stored, so the methods can be called in any order.
 */
package com.velnemex.velnemex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds one SSAPI reference plus a fixed table of segment ids. Only getPromptTitle touches mAPI,
 * and every other method works purely from its arguments and these ids, so two instances differ
 * only in the SSAPI they were built with. Below, the id that getEndOfSegmentForSegment returns for
 * a segment is called its end id.
 */
public class SportAPI {
    // quarters
    private final int Q1 = 10010;
    /**
     * Quarter ids run from 10010 to 10045 in the order Q1, EQ1, Q2, QHALF, Q3, EQ3, Q4, EQ4, so a
     * later id in the block is always numerically larger than an earlier one. EQ1 is the end id of
     * Q1 and also the prompt id for entering Q2. Each id is a final field set from an int literal,
     * which makes it a constant variable; that is what lets the switch statements use these
     * instance fields as case labels, and a computed or non-final value would stop them compiling.
     */
    private final int EQ1 = 10015;
    /**
     * Q2 has no end constant of its own: getEndOfSegmentForSegment ends it at QHALF, and
     * getBoxScoreGameSegmentForGameSegment folds QHALF back into Q2.
     */
    private final int Q2 = 10020;
    /**
     * QHALF is one of the four ids gameSegmentIsScoring reports as non-scoring, and the quarter
     * schedule marks it scoring false. It is its own prompt id, so entering QHALF asks about QHALF
     * rather than about an end-of-quarter id.
     */
    private final int QHALF = 10025;
    /**
     * Entering Q3 from QHALF yields no prompt, while entering it from Q2 or earlier still asks
     * about QHALF, so the QHALF score is asked exactly once whichever path play takes.
     */
    private final int Q3 = 10030;
    /**
     * EQ3 is both the end id of Q3 and the prompt id when play reaches Q4.
     */
    private final int EQ3 = 10035;
    /**
     * Q4 is the only id isLast treats as last. A current segment of Q4 also makes getPromptTitle
     * switch to final-score wording whenever the scores differ.
     */
    private final int Q4 = 10040;
    /**
     * getPromptForSegment returns EQ4 only on the move from Q4 into OT1; from any other current id
     * it is never produced as a prompt.
     */
    private final int EQ4 = 10045;

    // halfs
    private final int H1 = 11010;
    /**
     * Half ids run from 11010 to 11025 as H1, EH1, HHALF, H2, EH2. EH1 is used only by
     * getBoxScoreGameSegmentForGameSegment, which folds it into H1; getEndOfSegmentForSegment ends
     * H1 at HHALF, and getPromptForSegment never returns EH1.
     */
    private final int EH1 = 11012;
    /**
     * HHALF is non-scoring in gameSegmentIsScoring and in the half schedule.
     * getBoxScoreGameSegmentForGameSegment has no case for it, so it comes back unchanged through
     * the default rather than being folded into H1.
     */
    private final int HHALF = 11015;
    /**
     * A current segment of H2 gets the same final-score treatment in getPromptTitle as Q4, but
     * isLast still returns false for it.
     */
    private final int H2 = 11020;
    /**
     * EH2 is the end id of H2 and the prompt id when play moves from H2 into OT1.
     */
    private final int EH2 = 11025;

    // games
    private final int G1 = 12010;
    /**
     * Game ids run from 12010 to 12055, each start id followed by an end id five higher. EG1 is
     * the prompt id both for entering G2 and for ENDMATCH arriving while play is still in G1.
     */
    private final int EG1 = 12015;
    /**
     * From G2 on, entering game n prompts for the end id of game n minus 1.
     */
    private final int G2 = 12020;
    private final int EG2 = 12025;
    private final int G3 = 12030;
    private final int EG3 = 12035;
    private final int G4 = 12040;
    private final int EG4 = 12045;
    /**
     * G5 is the highest game id; the five-game schedule stops here, and the set wording in
     * getPromptTitle covers G1 to G5 only.
     */
    private final int G5 = 12050;
    /**
     * EG5 is produced only by getEndOfSegmentForSegment for G5, because no later game id has a
     * case in getPromptForSegment.
     */
    private final int EG5 = 12055;

    // periods
    private final int P1 = 14010;
    /**
     * Period ids run from 14010 to 14035, each end id five above its start. EP1 and EP2 double as
     * the prompt ids for entering P2 and P3, while EP3 comes only from getEndOfSegmentForSegment.
     */
    private final int EP1 = 14015;
    private final int P2 = 14020;
    private final int EP2 = 14025;
    private final int P3 = 14030;
    private final int EP3 = 14035;

    // innings
    private final int I1 = 13010;
    /**
     * Inning n uses four ids: In is 13000 plus 10n, TIn is two above it, BIn seven above and EIn
     * eight above. For n = 7 that gives 13070, 13072, 13077 and 13078, and I8 follows at 13080.
     * This spacing keeps every id of one inning below every id of the next, which the less-than
     * test in getPromptForSegment needs.
     */
    private final int TI1 = 13012;
    /**
     * The inning schedules list only TIn followed by BIn for each inning. In and EIn never appear
     * there, though the mapping methods accept them.
     */
    private final int BI1 = 13017;
    /**
     * EI1 is the end id of inning 1 and the prompt id for moving from an earlier id into any of
     * I2, TI2 or BI2.
     */
    private final int EI1 = 13018;
    private final int I2 = 13020;
    private final int TI2 = 13022;
    private final int BI2 = 13027;
    private final int EI2 = 13028;
    private final int I3 = 13030;
    private final int TI3 = 13032;
    private final int BI3 = 13037;
    private final int EI3 = 13038;
    private final int I4 = 13040;
    private final int TI4 = 13042;
    private final int BI4 = 13047;
    private final int EI4 = 13048;
    private final int I5 = 13050;
    private final int TI5 = 13052;
    private final int BI5 = 13057;
    private final int EI5 = 13058;
    private final int I6 = 13060;
    private final int TI6 = 13062;
    private final int BI6 = 13067;
    private final int EI6 = 13068;
    private final int I7 = 13070;
    private final int TI7 = 13072;
    private final int BI7 = 13077;
    private final int EI7 = 13078;
    private final int I8 = 13080;
    private final int TI8 = 13082;
    private final int BI8 = 13087;
    private final int EI8 = 13088;
    private final int I9 = 13090;
    private final int TI9 = 13092;
    private final int BI9 = 13097;
    private final int EI9 = 13098;
    /**
     * In every inning scheme that getGameSegmentsFromSport builds, inning 10 and later carry
     * isOvertime, since even inning-9 leaves isOvertime off only through BI9.
     */
    private final int I10 = 13100;
    private final int TI10 = 13102;
    private final int BI10 = 13107;
    private final int EI10 = 13108;
    private final int I11 = 13110;
    private final int TI11 = 13112;
    private final int BI11 = 13117;
    private final int EI11 = 13118;
    private final int I12 = 13120;
    private final int TI12 = 13122;
    private final int BI12 = 13127;
    private final int EI12 = 13128;
    private final int I13 = 13130;
    private final int TI13 = 13132;
    private final int BI13 = 13137;
    private final int EI13 = 13138;
    private final int I14 = 13140;
    private final int TI14 = 13142;
    private final int BI14 = 13147;
    private final int EI14 = 13148;
    private final int I15 = 13150;
    private final int TI15 = 13152;
    private final int BI15 = 13157;
    private final int EI15 = 13158;
    private final int I16 = 13160;
    private final int TI16 = 13162;
    private final int BI16 = 13167;
    private final int EI16 = 13168;
    /**
     * Inning 17 is the ceiling: every inning schedule ends with BI17 before FINAL. EI17 is
     * returned only by getEndOfSegmentForSegment, because no inning-18 case exists to prompt for
     * it.
     */
    private final int I17 = 13170;
    private final int TI17 = 13172;
    private final int BI17 = 13177;
    private final int EI17 = 13178;

    // overtime
    private final int OT1 = 19650;
    /**
     * Overtime ids run from 19650 to 19685, above every quarter, half, game, inning, period and
     * single-match id and below FINAL at 19999, so entering OT1 from any of those passes the
     * less-than test. EOT1 is the prompt id for entering OT2, and through fall-through also for
     * entering OT1 from any current id other than Q4 or H2.
     */
    private final int EOT1 = 19655;
    private final int OT2 = 19660;
    private final int EOT2 = 19665;
    private final int OT3 = 19670;
    private final int EOT3 = 19675;
    private final int OT4 = 19680;
    /**
     * EOT4 comes only from getEndOfSegmentForSegment for OT4. With no OT5 case there is no prompt
     * that returns it, and the quarter, half and period schedules all stop at OT4.
     */
    private final int EOT4 = 19685;

    // single match
    private final int ONEM1 = 15010;

    // end of game and end of match
    private final int FINAL = 19999;
    /**
     * ENDMATCH, 12099, sits above EG5 and below I1, so every game id compares less than it. It is
     * non-scoring in gameSegmentIsScoring and absent from every schedule built here, and the two
     * mapping methods handle it only through their default branches. FINAL, declared just above,
     * is the largest id of all, so every other defined id compares less than it.
     */
    private final int ENDMATCH = 12099;

    /**
     * Lookup source for getPromptTitle, which reads mAPI.collectionMan at call time. The field is
     * package-private and not final, so code in the same package can replace it after
     * construction.
     */
    SSAPI mAPI;

    /**
     * Stores the given SSAPI without checking it. A null here only surfaces when getPromptTitle
     * reaches its display lookup, and that happens only when a positive prompt id was found.
     */
    public SportAPI(SSAPI api){
        mAPI = api;
    }// end construct

    /**
     * Tests against exactly four ids, QHALF, HHALF, ENDMATCH and FINAL. Every other int counts as
     * scoring, including end ids such as EQ1, ONEM1 and values defined nowhere in this class. The
     * Boolean is boxed from a literal, so it is never null.
     */
    public Boolean gameSegmentIsScoring(int gameSegmentId) {
        if (gameSegmentId == QHALF || gameSegmentId == HHALF || gameSegmentId == ENDMATCH || gameSegmentId == FINAL) {
            return false;
        }
        return true;
    }// end gameSegmentIsScoring

    /**
     * Builds a yes/no question asking the user to confirm the score at the marker chosen by
     * getPromptForSegment, or returns null when that method gives 0. Its parameters take
     * currentSegmentId first, but it passes segmentId first when delegating, so callers must keep
     * the two apart. The text names othName and oth before favName and fav. Example: current Q1,
     * segment Q2, fav 7, oth 3, favName A, othName B gives prompt id EQ1, and the result reads
     * "Was B:3 A:7 " followed by the lowercased phrase built from the EQ1 lookup, then "?".
     */
    public String getPromptTitle(int currentSegmentId, int segmentId, Integer fav, Integer oth, String favName, String othName) {
        String ret;
        String segment;

        // Single-entry query map for the collection lookup; it is filled only when a prompt
        // exists.
        Map<String, Object> params = new HashMap<>();

        segment = null;
        // segment and ret start as null, so skipping the block below returns null.
        ret = null;

        // get a valid prompt for the segment.
        Integer promptMode = getPromptForSegment(segmentId, currentSegmentId, false);
        // getPromptForSegment boxes a plain int and never returns null, so this unboxing always
        // sees a real value. 0 means no prompt and leaves ret null.
        if (promptMode > 0) {
            // get the long display for the prompt mode.
            params.put("gameSegmentId", promptMode);
            // Fetches the display text for the prompt id under the gameSegment/longDisplay key. If
            // the lookup returns null, the string concatenation below still succeeds and embeds
            // the word null in the phrase.
            segment = mAPI.collectionMan.getValueAsString("gameSegment/longDisplay", params);
            segment = "the score at the " + segment;
            // Lowercasing runs after the prefix is attached, so it lowers the whole phrase,
            // including any capitals in the lookup text. The fixed phrases assigned further down
            // are already lowercase and replace this phrase entirely.
            segment = segment.toLowerCase();

            // if the current is the last regular segment or an overtime ...
            if (currentSegmentId == Q4 || currentSegmentId == H2 || currentSegmentId == OT1 || currentSegmentId == OT2 || currentSegmentId == OT3 || currentSegmentId == OT4) {
                // if the scores are not tied, or the segment is the final, prompt for the final score.
                if (!Objects.equals(fav, oth) || segmentId == FINAL) {
                    // Reached from Q4, H2 or OT1 to OT4 whenever the scores differ, whatever
                    // segmentId is, or when segmentId is FINAL even with level scores.
                    // Objects.equals treats two null scores as equal and a single null as
                    // different. Example: current Q4 and segment OT1 at 80 to 78 ask for the final
                    // score, while at 80 to 80 the phrase built from the EQ4 lookup is kept.
                    segment = "the final score";
                }
            }
            // if the segment is the final prompt for the final score.
            else if (segmentId == FINAL) {
                // Outside the Q4, H2 and overtime branch, a FINAL target always gets the
                // final-score wording, regardless of the scores.
                segment = "the final score";
            }
            // if we are at the end of the match.
            else if (segmentId == ENDMATCH) {
                // if the set is the first set prompt for set 1 final score.
                if (currentSegmentId == G1) {
                    // Only reached when segmentId is ENDMATCH. getPromptForSegment then supplies
                    // EG1 for a current G1 and FINAL otherwise, but the wording chosen here
                    // depends on currentSegmentId alone. Example: current G3 with ENDMATCH gives
                    // prompt id FINAL, whose lookup text is replaced by the set 3 wording. A
                    // current id outside G1 to G5 keeps the lookup phrase.
                    segment = "the final score for set 1";
                }
                // if the set is the second set prompt for set 2 final score.
                else if (currentSegmentId == G2) {
                    segment = "the final score for set 2";
                }
                // if the set is the third set prompt for set 3 final score.
                else if (currentSegmentId == G3) {
                    segment = "the final score for set 3";
                }
                // if the set is the fourth set prompt for set 4 final score.
                else if (currentSegmentId == G4) {
                    segment = "the final score for set 4";
                }
                // if the set is the fifth set prompt for set 5 final score.
                else if (currentSegmentId == G5) {
                    // G5 is the last game id with its own wording; any other current id falls out
                    // of this chain unchanged.
                    segment = "the final score for set 5";
                }
            }
            // construct the prompt.
            ret = "Was " + othName + ":" + oth + " " + favName + ":" + fav + " " + segment + "?";
        }
        // Callers must handle the null return for the no-prompt case. fav and oth are Integers, so
        // null scores print as null instead of failing.
        return ret;
    }// end getPromptTitle

    /**
     * Returns a fresh raw list of maps, each holding an Integer pointValue and a String name, in a
     * fixed order for the sport. Neither key is unique within a list: basketball has two Field
     * Goal entries, and football has two entries worth 2. Sport names are matched exactly and
     * case-sensitively, and an unlisted sport yields null.
     */
    public ArrayList getScoringTypes(String sport) {

        // A switch on a String dereferences it, so a null sport throws NullPointerException
        // instead of reaching the null return.
        switch (sport) {
            // Basketball's two Field Goal entries differ only by pointValue, 2 then 3, so code
            // that keys on name alone would merge them.
            case "basketball":
                // Double-brace initialisation: each ArrayList and HashMap here is an anonymous
                // subclass filled by an instance initialiser and built anew on every call, so a
                // caller can change the returned list without affecting later calls. Created
                // inside an instance method, each anonymous object also keeps a reference to this
                // SportAPI.
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Field Goal");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Field Goal");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Free Throw");
                                                               }}
                                            );
                                        }};
            // Baseball and softball share one list whose values step from 1 to 4; only the 1-point
            // entry uses the singular name.
            case "baseball":
            case "softball":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Run");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Runs");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Runs");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 4);
                                                                   put("name", "Runs");
                                                               }}
                                            );
                                        }};
            // Volleyball has a single 1-point entry.
            case "volleyball":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Point");
                                                               }}
                                            );
                                        }};
            // Wrestling has five entries: Escape and Reversal are both worth 1, and Takedown and
            // Near Fall 2pt are both worth 2.
            case "wrestling":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Takedown");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Escape");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Reversal");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Near Fall 2pt");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Near Fall 3pt");
                                                               }}
                                            );

                                        }};
            // Eight sports share one single-entry list with a 1-point Goal, so another sport
            // scored the same way only needs one more case label here.
            case "hockey":
            case "lacrosse":
            case "waterpolo":
            case "fieldhockey":
            case "netball":
            case "ultimatefrisbee":
            case "soccer":
            case "handball":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Goal");
                                                               }}
                                            );
                                        }};
            // Rugby has four entries; Penalty Kick and Drop Goal are both worth 3.
            case "rugby":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 5);
                                                                   put("name", "Try");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Conversion Kick");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Penalty Kick");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Drop Goal");
                                                               }}
                                            );
                                        }};
            // Football and flag football share one five-entry list ordered by value from 6 down to
            // 1, with 2pt Conversion and Safety both worth 2.
            case "football":
            case "flagfootball":
                return new ArrayList() {{
                                            add(new HashMap() {{
                                                                   put("pointValue", 6);
                                                                   put("name", "Touchdown");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 3);
                                                                   put("name", "Field Goal");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "2pt Conversion");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 2);
                                                                   put("name", "Safety");
                                                               }}
                                            );
                                            add(new HashMap() {{
                                                                   put("pointValue", 1);
                                                                   put("name", "Extra Point");
                                                               }}
                                            );

                                        }};
        }
        // Reached for any sport string without a case, including differently cased names such as
        // Basketball.
        return null;
    }// end getScoringTypes

    /**
     * Folds every variant id of a segment into that segment's starting id, so every id belonging
     * to one segment yields the same result. Example: BI7 (13077) and EI7 (13078) both return I7
     * (13070). Ids without a case come back unchanged, among them HHALF, ONEM1, ENDMATCH, FINAL
     * and any unknown value, so the result is never null.
     */
    public Integer getBoxScoreGameSegmentForGameSegment(int inSegmentId) {
        int ret;
        switch (inSegmentId) {

            // Each quarter's start and end ids map to its start id, for example EQ3 to Q3.
            case Q1:  // fall through
            case EQ1:
                ret = Q1;
                break;
            // QHALF joins Q2 because Q2 has no end constant of its own. getEndOfSegmentForSegment
            // makes QHALF the end of Q2, and this case undoes that.
            case Q2:  // fall through
            case QHALF:
                ret = Q2;
                break;
            case Q3:  // fall through
            case EQ3:
                ret = Q3;
                break;
            case Q4:  // fall through
            case EQ4:
                ret = Q4;
                break;
            // Only EH1 and EH2 are folded here. HHALF, which getEndOfSegmentForSegment uses as the
            // end of H1, falls to the default and is returned as HHALF, not H1.
            case H1:  // fall through
            case EH1:
                ret = H1;
                break;
            case H2:  // fall through
            case EH2:
                ret = H2;
                break;
            // Game ids fold the same way: EG4 gives G4.
            case G1:  // fall through
            case EG1:
                ret = G1;
                break;
            case G2:  // fall through
            case EG2:
                ret = G2;
                break;
            case G3:  // fall through
            case EG3:
                ret = G3;
                break;
            case G4:  // fall through
            case EG4:
                ret = G4;
                break;
            case G5:  // fall through
            case EG5:
                ret = G5;
                break;
            // All four ids of an inning, In, TIn, BIn and EIn, map to In, so TI3, BI3 and EI3 all
            // give I3 (13030).
            case I1: // fall through
            case TI1: // fall through
            case BI1: // fall through
            case EI1:
                ret = I1;
                break;
            case I2: // fall through
            case TI2: // fall through
            case BI2: // fall through
            case EI2:
                ret = I2;
                break;
            case I3: // fall through
            case TI3: // fall through
            case BI3: // fall through
            case EI3:
                ret = I3;
                break;
            case I4: // fall through
            case TI4: // fall through
            case BI4: // fall through
            case EI4:
                ret = I4;
                break;
            case I5: // fall through
            case TI5: // fall through
            case BI5: // fall through
            case EI5:
                ret = I5;
                break;
            case I6: // fall through
            case TI6: // fall through
            case BI6: // fall through
            case EI6:
                ret = I6;
                break;
            case I7: // fall through
            case TI7: // fall through
            case BI7: // fall through
            case EI7:
                ret = I7;
                break;
            case I8: // fall through
            case TI8: // fall through
            case BI8: // fall through
            case EI8:
                ret = I8;
                break;
            case I9: // fall through
            case TI9: // fall through
            case BI9: // fall through
            case EI9:
                ret = I9;
                break;
            case I10: // fall through
            case TI10: // fall through
            case BI10: // fall through
            case EI10:
                ret = I10;
                break;
            case I11: // fall through
            case TI11: // fall through
            case BI11: // fall through
            case EI11:
                ret = I11;
                break;
            case I12: // fall through
            case TI12: // fall through
            case BI12: // fall through
            case EI12:
                ret = I12;
                break;
            case I13: // fall through
            case TI13: // fall through
            case BI13: // fall through
            case EI13:
                ret = I13;
                break;
            case I14: // fall through
            case TI14: // fall through
            case BI14: // fall through
            case EI14:
                ret = I14;
                break;
            case I15: // fall through
            case TI15: // fall through
            case BI15: // fall through
            case EI15:
                ret = I15;
                break;
            case I16: // fall through
            case TI16: // fall through
            case BI16: // fall through
            case EI16:
                ret = I16;
                break;
            case I17: // fall through
            case TI17: // fall through
            case BI17: // fall through
            case EI17:
                ret = I17;
                break;
            // Periods fold like quarters; EP2 gives P2.
            case P1:  // fall through
            case EP1:
                ret = P1;
                break;
            case P2:  // fall through
            case EP2:
                ret = P2;
                break;
            case P3:  // fall through
            case EP3:
                ret = P3;
                break;
            // Overtime start and end ids fold the same way, so EOT2 gives OT2.
            case OT1: // fall through
            case EOT1:
                ret = OT1;
                break;
            case OT2: // fall through
            case EOT2:
                ret = OT2;
                break;
            case OT3: // fall through
            case EOT3:
                ret = OT3;
                break;
            case OT4: // fall through
            case EOT4:
                ret = OT4;
                break;
            // The default keeps the input instead of failing, so unrecognised ids pass straight
            // through.
            default:
                ret = inSegmentId;
                break;
        }
        return ret;
    }// end getBoxScoreGameSegmentForGameSegment

    /**
     * Decides which earlier marker's score should be confirmed when play moves from
     * currentSegmentId to segmentId, returning that marker's id or 0 for no prompt. Nothing is
     * prompted unless segmentId is numerically greater than currentSegmentId, so equal or backward
     * moves give 0. Many targets map to the end id of the segment before them. QHALF, HHALF and
     * FINAL prompt for themselves, and a move between ids of one inning, or from QHALF to Q3 or
     * HHALF to H2, gives 0. First segments of a family, such as Q1, H1, G1, P1 or any id of inning
     * 1, have no case and give 0.
     */
    public Integer getPromptForSegment(int segmentId, int currentSegmentId, Boolean midAd) {
        // Starting at 0 means that failing the order check below returns 0 without entering the
        // switch.
        int promptMode = 0; // invalid Id

        // only prompt for prior segments.
        if (currentSegmentId < segmentId) {
            // Only targets with a case below can produce a prompt; any other target, such as EQ1,
            // EI3 or ONEM1, reaches the default and yields 0.
            switch (segmentId) {

                // if the segment is the second quarter.
                case Q2:
                    // Q2 prompts for EQ1 from Q1 or EQ1, the only defined ids below it.
                    promptMode = EQ1;
                    break;

                // if the segment is halftime after the second quarter.
                case QHALF:
                    // Reaching QHALF asks about QHALF itself rather than about an end-of-quarter
                    // id.
                    promptMode = QHALF;
                    break;

                // if the segment is the third quarter.
                case Q3:
                    // if the current segment is halftime.
                    if (currentSegmentId == QHALF) {
                        // From QHALF there is no new prompt, because entering QHALF already
                        // returned QHALF. From Q2 or earlier, Q3 still asks about QHALF, so that
                        // score is not skipped.
                        promptMode = 0;
                    } else {
                        promptMode = QHALF;
                    }
                    break;

                // if the segment is the fourth quarter.
                case Q4:
                    // Q4 asks about EQ3 whatever lower id play comes from.
                    promptMode = EQ3;
                    break;

                // if its the first overtime.
                case OT1:
                    // if the current segment is the fourth quarter.
                    if (currentSegmentId == Q4) {
                        // Entering OT1 from Q4 or H2 asks about EQ4 or EH2 respectively. Each
                        // branch breaks, so the fall-through below is taken only for other current
                        // ids.
                        promptMode = EQ4;
                        break;
                    }
                    // if the current segment is the second half.
                    if (currentSegmentId == H2) {
                        promptMode = EH2;
                        break;
                    }
                    // fall through
                case OT2:
                    // OT2, and also OT1 entered from a current id other than Q4 or H2 (for example
                    // P3), both prompt for EOT1.
                    promptMode = EOT1;
                    break;

                case OT3:
                    // Each later overtime asks about the end of the one before it: OT3 gives EOT2
                    // and OT4 gives EOT3.
                    promptMode = EOT2;
                    break;

                case OT4:
                    promptMode = EOT3;
                    break;

                // if its the second game.
                case G2:
                    // Games follow the same one-back pattern, from EG1 at G2 through EG4 at G5.
                    promptMode = EG1;
                    break;

                // if its the third game.
                case G3:
                    promptMode = EG2;
                    break;

                // if its the fourth game.
                case G4:
                    promptMode = EG3;
                    break;

                // if its the fifth game.
                case G5:
                    promptMode = EG4;
                    break;

                // HHALF, like QHALF, prompts for itself.
                case HHALF:
                    promptMode = HHALF;
                    break;

                case H2:
                    // if its the start of a half from the 1st half.
                    if (currentSegmentId == HHALF) {
                        // Mirrors the Q3 case: from HHALF there is no new prompt, while from H1
                        // (11010) or EH1 (11012) the HHALF score is asked.
                        promptMode = 0;
                    } else {
                        promptMode = HHALF;
                    }
                    break;

                // Periods: P2 asks about EP1 and P3 about EP2, while P1 has no case and gives 0.
                case P2:
                    promptMode = EP1;
                    break;

                case P3:
                    promptMode = EP2;
                    break;

                // Any id of inning 2 except EI2 is a valid target. The inner test returns 0 when
                // play moves between ids of the same inning and EI1 when it arrives from an
                // earlier inning. Example: current BI1 (13017) and segment TI2 (13022) give EI1
                // (13018), while current TI2 and segment BI2 (13027) give 0.
                case I2:
                case TI2:
                case BI2:
                    // if they are the same.
                    if (currentSegmentId == I2 || currentSegmentId == TI2 || currentSegmentId == BI2) {
                        promptMode = 0;
                    } else {
                        promptMode = EI1;
                    }
                    break;

                // The blocks for innings 3 to 17 repeat the inning-2 rule with their own ids, each
                // returning the end id of the inning before it.
                case I3: // fall through
                case TI3:
                case BI3:
                    // if they are the same.
                    if (currentSegmentId == I3 || currentSegmentId == TI3 || currentSegmentId == BI3) {
                        promptMode = 0;
                    } else {
                        promptMode = EI2;
                    }
                    break;

                case I4: // fall through
                case TI4:
                case BI4:
                    // if they are the same.
                    if (currentSegmentId == I4 || currentSegmentId == TI4 || currentSegmentId == BI4) {
                        promptMode = 0;
                    } else {
                        promptMode = EI3;
                    }
                    break;

                case I5: // fall through
                case TI5:
                case BI5:
                    // if they are the same.
                    if (currentSegmentId == I5 || currentSegmentId == TI5 || currentSegmentId == BI5) {
                        promptMode = 0;
                    } else {
                        promptMode = EI4;
                    }
                    break;

                case I6: // fall through
                case TI6:
                case BI6:
                    // if they are the same.
                    if (currentSegmentId == I6 || currentSegmentId == TI6 || currentSegmentId == BI6) {
                        promptMode = 0;
                    } else {
                        promptMode = EI5;
                    }
                    break;

                case I7: // fall through
                case TI7:
                case BI7:
                    // if they are the same.
                    if (currentSegmentId == I7 || currentSegmentId == TI7 || currentSegmentId == BI7) {
                        promptMode = 0;
                    } else {
                        promptMode = EI6;
                    }
                    break;

                case I8: // fall through
                case TI8:
                case BI8:
                    // if they are the same.
                    if (currentSegmentId == I8 || currentSegmentId == TI8 || currentSegmentId == BI8) {
                        promptMode = 0;
                    } else {
                        promptMode = EI7;
                    }
                    break;

                case I9: // fall through
                case TI9:
                case BI9:
                    // if they are the same.
                    if (currentSegmentId == I9 || currentSegmentId == TI9 || currentSegmentId == BI9) {
                        promptMode = 0;
                    } else {
                        promptMode = EI8;
                    }
                    break;

                case I10: // fall through
                case TI10:
                case BI10:
                    // if they are the same.
                    if (currentSegmentId == I10 || currentSegmentId == TI10 || currentSegmentId == BI10) {
                        promptMode = 0;
                    } else {
                        promptMode = EI9;
                    }
                    break;

                case I11: // fall through
                case TI11:
                case BI11:
                    // if they are the same.
                    if (currentSegmentId == I11 || currentSegmentId == TI11 || currentSegmentId == BI11) {
                        promptMode = 0;
                    } else {
                        promptMode = EI10;
                    }
                    break;

                case I12: // fall through
                case TI12:
                case BI12:
                    // if they are the same.
                    if (currentSegmentId == I12 || currentSegmentId == TI12 || currentSegmentId == BI12) {
                        promptMode = 0;
                    } else {
                        promptMode = EI11;
                    }
                    break;

                case I13: // fall through
                case TI13:
                case BI13:
                    // if they are the same.
                    if (currentSegmentId == I13 || currentSegmentId == TI13 || currentSegmentId == BI13) {
                        promptMode = 0;
                    } else {
                        promptMode = EI12;
                    }
                    break;

                case I14: // fall through
                case TI14:
                case BI14:
                    // if they are the same.
                    if (currentSegmentId == I14 || currentSegmentId == TI14 || currentSegmentId == BI14) {
                        promptMode = 0;
                    } else {
                        promptMode = EI13;
                    }
                    break;

                case I15:
                case TI15:
                case BI15:
                    // if they are the same.
                    if (currentSegmentId == I15 || currentSegmentId == TI15 || currentSegmentId == BI15) {
                        promptMode = 0;
                    } else {
                        promptMode = EI14;
                    }
                    break;

                case I16:
                case TI16:
                case BI16:
                    // if they are the same.
                    if (currentSegmentId == I16 || currentSegmentId == TI16 || currentSegmentId == BI16) {
                        promptMode = 0;
                    } else {
                        promptMode = EI15;
                    }
                    break;

                // Inning 17 is the last block, and it returns EI16; EI17 is never produced as a
                // prompt.
                case I17:
                case TI17:
                case BI17:
                    // if they are the same.
                    if (currentSegmentId == I17 || currentSegmentId == TI17 || currentSegmentId == BI17) {
                        promptMode = 0;
                    } else {
                        promptMode = EI16;
                    }
                    break;

                // ENDMATCH returns EG1 only while play is still in G1. From any other lower id it
                // falls through and behaves like FINAL, and getPromptTitle then supplies the set
                // wording for G2 to G5.
                case ENDMATCH:
                    // if we are currently in the first game.
                    if (currentSegmentId == G1) {
                        promptMode = EG1;
                        break;
                    }
                    // fall through
                case FINAL:
                    // FINAL prompts for itself from any smaller current id, which covers every
                    // other defined id.
                    promptMode = FINAL;
                    break;

                default:
                    promptMode = 0;
                    break;
            }
        }
        // The value is always 0 or one of the named ids, boxed on return, and never null.
        return promptMode;
    }// end getPromptForSegment

    /**
     * Returns the end id of segmentId, or FINAL when currentSegId is already FINAL. Start, TIn and
     * BIn ids map to their end id, for example TI4 and BI4 to EI4 (13048), while Q2 and H1 end at
     * QHALF and HHALF. Any id without a case, such as EQ1, EI4, ONEM1 or ENDMATCH, maps to FINAL.
     */
    public Integer getEndOfSegmentForSegment(int segmentId, int currentSegId) {
        int endSegId;

        // currentSegId is read only here: once play is at FINAL, every request resolves to FINAL
        // whatever segmentId is.
        if (currentSegId == FINAL) {
            return FINAL;
        }

        switch (segmentId) {
            case Q1:
                endSegId = EQ1;
                break;
            // QHALF maps to itself as well, so asking again for the end of a segment that already
            // sits at QHALF gives the same answer.
            case Q2:
            case QHALF:
                // The end of the 2nd quarter is halftime.
                endSegId = QHALF;
                break;
            case Q3:
                endSegId = EQ3;
                break;
            case Q4:
                endSegId = EQ4;
                break;
            // Overtime end ids are five above their starts, for example OT2 19660 to EOT2 19665.
            case OT1:
                endSegId = EOT1;
                break;
            case OT2:
                endSegId = EOT2;
                break;
            case OT3:
                endSegId = EOT3;
                break;
            case OT4:
                endSegId = EOT4;
                break;
            case G1:
                endSegId = EG1;
                break;
            case G2:
                endSegId = EG2;
                break;
            case G3:
                endSegId = EG3;
                break;
            case G4:
                endSegId = EG4;
                break;
            case G5:
                endSegId = EG5;
                break;
            // H1 ends at HHALF rather than EH1, matching the half schedule where HHALF follows H1
            // directly; EH1 is never produced here.
            case H1:
            case HHALF:
                endSegId = HHALF;
                break;
            // H2 has its own end id, EH2, which is also the prompt id when H2 gives way to OT1.
            case H2:
                endSegId = EH2;
                break;
            case P1:
                endSegId = EP1;
                break;
            case P2:
                endSegId = EP2;
                break;
            case P3:
                endSegId = EP3;
                break;
            // An inning's In, TIn and BIn share one end id. EIn itself has no case and maps to
            // FINAL through the default.
            case I1:  // fall through
            case TI1:  // fall through
            case BI1:
                endSegId = EI1;
                break;
            case I2:
            case TI2:
            case BI2:
                endSegId = EI2;
                break;
            case I3:
            case TI3:
            case BI3:
                endSegId = EI3;
                break;
            case I4:
            case TI4:
            case BI4:
                endSegId = EI4;
                break;
            case I5:
            case TI5:
            case BI5:
                endSegId = EI5;
                break;
            case I6:
            case TI6:
            case BI6:
                endSegId = EI6;
                break;
            case I7:
            case TI7:
            case BI7:
                endSegId = EI7;
                break;
            case I8:
            case TI8:
            case BI8:
                endSegId = EI8;
                break;
            case I9:
            case TI9:
            case BI9:
                endSegId = EI9;
                break;
            case I10:
            case TI10:
            case BI10:
                endSegId = EI10;
                break;
            case I11:
            case TI11:
            case BI11:
                endSegId = EI11;
                break;
            case I12:
            case TI12:
            case BI12:
                endSegId = EI12;
                break;
            case I13:
            case TI13:
            case BI13:
                endSegId = EI13;
                break;
            case I14:
            case TI14:
            case BI14:
                endSegId = EI14;
                break;
            case I15:
            case TI15:
            case BI15:
                endSegId = EI15;
                break;
            case I16:
            case TI16:
            case BI16:
                endSegId = EI16;
                break;
            case I17:
            case TI17:
            case BI17:
                endSegId = EI17;
                break;
            // The default is FINAL rather than the input, so unknown ids, ENDMATCH and ONEM1 all
            // get FINAL as their end id.
            default:
                endSegId = FINAL;
                break;
        }
        return endSegId;
    }// end getEndOfSegmentForSegment

    /**
     * Reduces a segment scheme name to a family word by prefix: names beginning with match, inning
     * or game return that word, and anything else comes back unchanged. Example: inning-7 gives
     * inning, game-5 gives game, and quarter stays quarter. The tests are case-sensitive and are
     * tried in the order match, inning, game.
     */
    public String getGameSegmentDisplayName(String name) {
        String ret;

        // A null name returns null here instead of throwing from startsWith.
        if (name == null) {
            return null;
        }
        // Only the prefix counts, so a name such as matchday would also become match.
        if (name.startsWith("match")) {
            ret = "match";
        } else if (name.startsWith("inning")) {
            ret = "inning";
        } else if (name.startsWith("game")) {
            ret = "game";
        } else {
            ret = name;
        }
        return ret;
    }// end getGameSegmentDisplayName

    /**
     * Builds the ordered schedule for a segment scheme name as a fresh raw list of maps. Each map
     * holds an Integer gameSegmentId; scoring appears on every entry except FINAL, while
     * isOvertime, isFinal and neverSendFinal appear only on the entries that carry them, always as
     * true, so get returns null rather than false for an absent flag. List order is play order,
     * and the last entry is always FINAL with isFinal. Unrecognised names return null.
     */
    public ArrayList getGameSegmentsFromSport(String inSport, String inSegment) {

        // match-1 is tested with equals on the literal, so a null inSegment is not dereferenced
        // here; the compareTo test that follows throws NullPointerException for it.
        if ("match-1".equals(inSegment)) {
            // Single-match scheme: ONEM1 as the one scoring segment, then FINAL, two entries in
            // all.
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", ONEM1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );
                                    }};
        }
        // compareTo returning 0 is an exact, case-sensitive equality test for Strings, the same as
        // equals here.
        if (inSegment.compareTo("half") == 0) {
            // Half scheme, eight entries: H1, HHALF, H2, then OT1 to OT4 flagged isOvertime, then
            // FINAL. EH1 and EH2 do not appear, and HHALF is the only entry with scoring false.
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", H1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               // scoring false here agrees with
                                                               // gameSegmentIsScoring, which also reports HHALF as
                                                               // non-scoring.
                                                               put("gameSegmentId", HHALF);
                                                               put("scoring", false);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", H2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // Overtime entries put isOvertime first, but HashMap keeps
                                        // no insertion order, so the order of these put calls has
                                        // no effect.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // FINAL carries no scoring key, only isFinal; in the half,
                                        // quarter and period schemes it also lacks neverSendFinal,
                                        // unlike the game schemes.
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );
                                    }};
        }
        // Quarter scheme, ten entries: Q1, Q2, QHALF, Q3, Q4, OT1 to OT4, FINAL. The same four
        // overtime ids follow the quarter, half and period schemes alike.
        if (inSegment.compareTo("quarter") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", Q1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", Q2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               // QHALF sits between Q2 and Q3 as a scoring false
                                                               // entry, matching its numeric position 10025.
                                                               put("gameSegmentId", QHALF);
                                                               put("scoring", false);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", Q3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", Q4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );
                                    }};
        }
        // Period scheme, eight entries: P1 to P3, OT1 to OT4, FINAL, with no non-scoring entry
        // between periods.
        if (inSegment.compareTo("period") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", P1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", P2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", P3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", OT4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // match segments are the games and the final
        if (inSegment.compareTo("game-1") == 0) {
            // Game schemes list G1 up to the count in the name, then FINAL, without ENDMATCH or
            // any end-of-game id. game-1 therefore has two entries.
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               // Only the game schemes set neverSendFinal on FINAL;
                                                               // every other scheme's FINAL lacks the key.
                                                               put("neverSendFinal", true);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // game-3 lists G1, G2, G3 and FINAL. Only the counts 1, 3 and 5 are recognised, so game-2
        // or game-4 reach the null return.
        if (inSegment.compareTo("game-3") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("neverSendFinal", true);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // game-5 lists G1 to G5 then FINAL, six entries.
        if (inSegment.compareTo("game-5") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", G5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("neverSendFinal", true);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // Every inning scheme holds the same 35 entries, TI1 and BI1 through TI17 and BI17, then
        // FINAL; the number in the name only decides where isOvertime begins. For inning-9 the
        // first 18 entries have no isOvertime and the 16 from TI10 onward carry it.
        if (inSegment.compareTo("inning-9") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               // Schedules start at TI1, not I1; neither I1 nor any
                                                               // EIn id appears in an inning list.
                                                               put("gameSegmentId", TI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // First isOvertime entry of inning-9; every entry from
                                        // here to BI17 carries the flag.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // FINAL closes the inning schemes without neverSendFinal.
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // inning-8: 16 entries through BI8 without isOvertime, then 18 flagged entries from TI9 to
        // BI17, then FINAL.
        if (inSegment.compareTo("inning-8") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // isOvertime begins at TI9 in this scheme, one inning
                                        // earlier than in inning-9.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI17);
                                                               put("scoring", true);
                                                           }}
                                        );

                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // inning-7: 14 entries through BI7 without isOvertime, 20 flagged entries from TI8, then
        // FINAL.
        if (inSegment.compareTo("inning-7") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // TI8 is the first isOvertime entry here, while in the
                                        // inning-8 and inning-9 schemes the same id carries no
                                        // flag.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // inning-6: 12 entries without isOvertime, 22 flagged entries from TI7 to BI17, then
        // FINAL.
        if (inSegment.compareTo("inning-6") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // First isOvertime entry for inning-6.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );
                                    }};
        }
        // inning-5: 10 entries through BI5 without isOvertime, 24 flagged entries, then FINAL.
        // Inning counts other than 5 to 9 have no branch.
        if (inSegment.compareTo("inning-5") == 0) {
            return new ArrayList() {{
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI1);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI2);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI3);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI4);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", TI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", BI5);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        // From TI6 on, every entry in this scheme carries
                                        // isOvertime.
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI6);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI7);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI8);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI9);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI10);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI11);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI12);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI13);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI14);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI15);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI16);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", TI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("isOvertime", true);
                                                               put("gameSegmentId", BI17);
                                                               put("scoring", true);
                                                           }}
                                        );
                                        add(new HashMap() {{
                                                               put("gameSegmentId", FINAL);
                                                               put("isFinal", true);
                                                           }}
                                        );

                                    }};
        }
        // Any other scheme name, including case variants such as Quarter or counts such as
        // inning-10, returns null.
        return null;
    }// end getGameSegmentsFromSport

    /**
     * Only Q4 counts as last; H2, P3, G5, BI9 and every overtime id return false, so among these
     * ids only the quarter family has a segment this method reports as last.
     */
    public boolean isLast(int segId) {
        boolean ret;
        // A switch with a single case, whose default covers every other defined or undefined id.
        switch (segId) {
            case Q4:
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }
}
