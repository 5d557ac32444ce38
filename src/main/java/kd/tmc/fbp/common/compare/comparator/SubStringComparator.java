/*
 * Matches each probe-side string against an index built from the other side's strings, and for
 * each probe value it reports the ids on the indexed side whose values contain that probe as a
 * substring. The chain depth maxIndexCnt comes from the indexed side's distinct characters and the
 * probe side's average length. It must be set before any index is built, because createIndex and
 * intersectSrcArr both read it. Every character position of every value is filed under nested
 * character maps keyed by that character and the ones before it, ending in a CharObjModel leaf
 * that collects position objects. The last position of each probe picks candidates from the shared
 * map. intersectSrcArr then walks the probe backwards through prevChar links, shifting the
 * candidates and intersecting them with earlier chains until the whole probe is covered.
 */
package kd.tmc.fbp.common.compare.comparator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareUnitResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 前缀/后缀树 方式比较
 */
public class SubStringComparator extends AbstractComparator{

    // 字符空占位
    private static final Character KEY_NULL = '\u2508';
    // 索引空间大小
    private static final long MAX_BOX_SIZE = 10000000;
    // 索引级次
    private int maxIndexCnt = 0;

    /**
     * Direction codes read from the rule's extra value: REVERSE indexes tar and probes with src,
     * NORMAL indexes src and probes with tar, and BOTH runs both passes and joins the results.
     */
    private static final int DIRECT_REVERSE  = -1;
    private static final int DIRECT_BOTH  = 0;
    private static final int DIRECT_NORMAL  = 1;


    @Override
    public List<CompareUnitResult> compare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, CompareRule rule) {

        // A non-Integer extra value throws ClassCastException in the cast and leaves type null, so
        // it falls back to the normal direction like a missing value; any integer other than -1 or
        // 0 also takes the normal branch.
        Integer type = null;
        try {
            type = (Integer) rule.getExtraVal();
        }catch (Exception e){
            // 类型不对, 使用默认的正向比较
        }
        if(type == null){
            type = DIRECT_NORMAL;
        }
        // 前缀和可以使用反向计算
        List<CompareUnitResult> resultList;
        if(type.intValue() == DIRECT_BOTH){
            resultList = compare(srcValList, tarValList, rule, false);
            // The reverse pass appends one result per matched src value after the normal pass's
            // one result per matched tar value; both passes already orient ids as src and tar.
            resultList.addAll(compare(srcValList, tarValList, rule, true));
        }else if(type.intValue() == DIRECT_REVERSE){
            // 先建立TAR的索引模型, 遍历SRC匹配
            resultList = compare(srcValList, tarValList, rule, true);
        }else{
            // 先建立SRC的索引模型, 遍历TAR匹配
            resultList = compare(srcValList, tarValList, rule, false);
        }
        watch.printSummary();
        return resultList;
    }

    // 前缀/后缀树比较
    private List<CompareUnitResult> compare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, CompareRule rule,
                                            boolean isReversed){

        // 反向比较, 先创建TAR的索引模型, 再遍历SRC进行匹配
        if(isReversed) {
            // maxIndexCnt is recomputed on each pass from the side being indexed (first argument)
            // and the probing side (second), so with DIRECT_BOTH the two passes may use different
            // depths.
            maxIndexCnt = getMaxIndexCnt(tarValList, srcValList);
            Map<Character, Object> model = buildCompareModel(tarValList);
            List<CompareUnitResult> resultList = compare(model, srcValList, rule);
            // 反转SRC TAR
            List<CompareUnitResult> reversedResultList = new ArrayList<>(resultList.size());
            // The inner compare puts indexed-side ids in src and probe ids in tar; here the
            // indexed side is tar, so each result is rebuilt with the two id sets swapped.
            for (CompareUnitResult originResult : resultList) {
                CompareUnitResult reverseResult = new CompareUnitResult();
                reverseResult.setSrcIdSet(originResult.getTarIdSet());
                reverseResult.setTarIdSet(originResult.getSrcIdSet());
                reversedResultList.add(reverseResult);
            }
            return reversedResultList;
        }else{
            // 正向比较, 先创建SRC的索引模型, 再遍历TAR进行匹配
            maxIndexCnt = getMaxIndexCnt(srcValList, tarValList);
            Map<Character, Object> model = buildCompareModel(srcValList);
            return compare(model, tarValList, rule);
        }
    }

    /**
     * 建立索引模型, 用于存储所有的SRC侧索引链
     * @param srcValList
     * @return
     */
    private Map<Character, Object> buildCompareModel(Set<ComparePropValue> srcValList) {

        watch.nextStep(ResManager.loadKDString("创建SRC索引, 索引级次:%s", "SubStringComparator_0", "tmc-fbp-common", maxIndexCnt));
        // 索引的数据存储模型  key: char, value: Map<Character, ?(下一级Map或者是CharObjModel)>
        Map<Character, Object> model = new HashMap<>();
        // true files every position into the src sets of the leaf models.
        createIndex(model,srcValList, true);
        return model;
    }

    /**
     * 基于字符的索引模型, 进行比较
     * @return
     */
    private List<CompareUnitResult> compare(Map<Character, Object> model, Set<ComparePropValue> tarValList, CompareRule rule){

        // Probe values are filed into the same model as the indexed side, into tar sets, creating
        // any missing map levels; only each value's last position is returned for matching.
        watch.nextStep(ResManager.loadKDString("创建TAR索引", "SubStringComparator_1", "tmc-fbp-common"));
        // 创建TAR索引
        List<Pair<List<Character>, CharObj>> matchedTarIndexList = createIndex(model, tarValList, false);

        watch.nextStep(ResManager.loadKDString("合并结果", "SubStringComparator_2", "tmc-fbp-common"));

        List<CompareUnitResult> resultList = new ArrayList<>();

        // 遍历匹配
        for (Pair<List<Character>, CharObj> lastCharIndex : matchedTarIndexList) {
            List<Character> charIndexList = lastCharIndex.getLeft();
            Character prevChar = charIndexList.get(charIndexList.size() - 1);
            CharObj idx = lastCharIndex.getRight();
            // 最后一个字符的索引
            Map<Character, Object> lastIndexMap = getLastIndexMap(model, charIndexList);
            // The path exists because createIndex built it for this probe; the leaf's src set
            // holds indexed positions whose maxIndexCnt+1 keys equal the probe's last ones. When
            // the last key is KEY_NULL the probe is shorter than the chain, and the candidates are
            // widened to every indexed position under the map reached by the probe's real
            // characters. For example, with maxIndexCnt 2, probe "ab" gives chain [b, a,
            // KEY_NULL], and all src positions ending in "ab" are taken, whatever precedes them.
            CharObjModel lastModel = (CharObjModel)lastIndexMap.get(prevChar);
            // 取出源索引列表
            List<CharObj> srcIndexList = new LinkedList<>(lastModel.getSrcCharObjSet());

            // 如果最后一位是空占位
            if(prevChar.equals(KEY_NULL)){
                // 短值: 第一个空占位起的各级都不限字符, 合并其下所有源索引
                addAllSrc(getLastIndexMap(model, charIndexList.subList(0, charIndexList.indexOf(KEY_NULL) + 1)), srcIndexList);
            }
            // 复制一份, 避免求交集时改动索引模型中的对象
            Set<CharObj> srcIndexListCopy = new HashSet<>(srcIndexList.size());
            // The copies keep id and index, which alone define CharObj equality, so
            // intersectSrcArr can shift their index without touching positions stored in the
            // model; duplicates gathered by addAllSrc collapse here.
            for (CharObj charObj : srcIndexList) {
                srcIndexListCopy.add(new CharObj(charObj.getId(), charObj.getIndex(), charObj.getCharModel(), charObj.getPrevChar()));
            }

            // 进行木桶求交集, 进行匹配
            intersectSrcArr(idx, srcIndexListCopy);
            // An empty set means no indexed value contains the probe, and the probe then yields no
            // result rather than an empty one.
            if (srcIndexListCopy.size() > 0) {
                Set<Object> srcIdList = srcIndexListCopy.stream().map(CharObj::getId).collect(Collectors.toSet());
                CompareUnitResult result = new CompareUnitResult(srcIdList, new HashSet(Collections.singletonList(idx.getId())));
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 基于索引模型的最大存储长度, 创建索引
     * @param valList
     */
    private List<Pair<List<Character>, CharObj>> createIndex(Map<Character, Object> model, Set<ComparePropValue> valList, boolean isSrcIdx){
        // Returns one pair per value with at least one character: the key chain of its last
        // position and that position's CharObj; empty strings add nothing.
        List<Pair<List<Character>, CharObj>> lastIdxList = new ArrayList<>();
        for (ComparePropValue srcVal : valList) {
            // 索引需要一段一段进行搜集
            String stringValue = getStringValue(srcVal.getData());
            // Values whose string form equals this marker are skipped, so they neither enter the
            // model nor produce a pair.
            if("_______null_val_______".equals(stringValue)){
                // 空值不建索引
                continue;
            }
            char[] charArr = stringValue.toCharArray();

            // 上一个字符的索引信息
            CharObj prevChar = null;
            // Each position i gets maxIndexCnt keys read backwards from i, then one more key as
            // the leaf. With maxIndexCnt 2, "abcd" at i=3 gives [d, c] plus leaf b. At i=1 it
            // gives [b, a] plus leaf KEY_NULL, because no character precedes position 0.
            for (int i = 0; i < charArr.length; i++) {
                // 字符层级Map
                Map<Character, Object> prevIdxMap = model;
                // 当前索引链信息(索引长度等于建模时的长度, 如[0, 0, 0, 1, 3, 1(空格)])
                List<Character> charIndexList = new ArrayList<>(maxIndexCnt);


                // 建立索引链
                for (int j = 0; j < maxIndexCnt; j++) {
                    // 如果i的数量, 小于最大字符索引, 走空字符KEY_NULL
                    Character c = i < j ? KEY_NULL : charArr[i - j];
                    charIndexList.add(c);
                    // Every key below depth maxIndexCnt maps to another map, because leaves are
                    // stored only one level deeper; this holds while all values in one model share
                    // the same maxIndexCnt.
                    prevIdxMap = (HashMap<Character, Object>)prevIdxMap.computeIfAbsent(c, t -> new HashMap<Character, Object>());
                }
                // 最后的字符表识符, 只能表识一个, 该空位代表的是标识类型
                Character lastIndexChar = i < maxIndexCnt ? KEY_NULL : charArr[i - maxIndexCnt];
                charIndexList.add(lastIndexChar);

                // 取比较类型的索引模型
                CharObjModel charModel = (CharObjModel)prevIdxMap.computeIfAbsent(lastIndexChar, k -> new CharObjModel());
                // 创建顶点表对象
                CharObj charObj = new CharObj(srcVal.getId(), i, charModel, prevChar);

                // 塞入List中
                Set<CharObj> dataList = isSrcIdx ? charModel.getSrcCharObjSet() : charModel.getTarCharObjSet();
                // Sets dedupe by id and position, so a repeated id at the same position adds
                // nothing.
                dataList.add(charObj);

                // 变更prevChar
                prevChar = charObj;
                // 如果是最后一位字符,则放入最后一个字符索引集合中
                if(i == charArr.length - 1){
                    lastIdxList.add(Pair.of(charIndexList, charObj));
                }
            }
        }
        return lastIdxList;
    }

    /**
     * 进行与运算 求交集
     * @param idx
     * @param srcIndexList
     */
    private void intersectSrcArr(CharObj idx, Set<CharObj> srcIndexList) {
        // 如果索引小于最大存储边界+1, 说明可以匹配到的数据, 一定存在KEY_NULL
        if(idx.getIndex() < maxIndexCnt + 1){
            // A probe position below maxIndexCnt+1 means its chain already reaches back to
            // position 0, so every remaining candidate matches the whole probe.
            return;
        }
        if(srcIndexList.size() == 0){
            // 如果已经求不到交集了
            return;
        }
        // 向前推几个位置
        int bakCnt = Math.min(idx.getIndex() - maxIndexCnt, maxIndexCnt + 1);
        // 返回el-bakCnt位置的元素
        CharObj pChar = idx;
        // The step back is at most maxIndexCnt+1, so the next chain abuts or overlaps the one just
        // checked, and at most index-maxIndexCnt, so the new position stays at or above
        // maxIndexCnt. With maxIndexCnt 2, probe index 6 steps 3 to index 3, then 1 to index 2,
        // where recursion stops; chains 6..4, 3..1 and 2..0 cover the probe.
        for (int i = 0; i < bakCnt; i++) {
            pChar = pChar.getPrevChar();
        }
        //对于srcList中的每个位置进行移动(注意: 不能影响到对象对初始状态的使用)
        Set<CharObj> waitRemoveSrcObj = new HashSet<>();
        for (CharObj charObj : srcIndexList) {
            // Each candidate shifts back by the same amount, so it names the indexed position that
            // must align with pChar; candidates shifted below 0 cannot hold the rest of the probe.
            charObj.setIndex(charObj.getIndex() - bakCnt);
            // el移动后出界, 则舍弃该索引链
            if(charObj.getIndex() < 0){
                waitRemoveSrcObj.add(charObj);
            }
        }
        srcIndexList.removeAll(waitRemoveSrcObj);
        if(srcIndexList.size() == 0){
            return;
        }
        // 进行求交集
        Set<CharObj> intersectionSet = new HashSet<>(Sets.intersection(srcIndexList, pChar.getCharModel().getSrcCharObjSet()));
        srcIndexList.clear();
        srcIndexList.addAll(intersectionSet);
        // 再次递归
        intersectSrcArr(pChar, srcIndexList);
    }

    /**
     * 计算合适的索引等级, 假如总共建立10^7空间, 字符信息量单一且记录数量多, 因此计算字符后缀方式
     * 注意: 按照比较场景, 仅使用前字符
     *
     * @param srcValList
     */
    private int getMaxIndexCnt(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList) {

        // Depth is the largest level count whose fan-out, the indexed side's distinct character
        // count raised to that power, stays within MAX_BOX_SIZE, capped at the probe side's
        // average length minus one. For example, 36 distinct characters give floor(ln 10^7 / ln
        // 36) = 4, and an average probe length of 3 lowers that to 2.
        Set<Character> charSet = new HashSet<>();
        // 找到最多的字符位数, 单独作为索引信息量
        for (ComparePropValue propVal : srcValList) {
            Object data = propVal.getData();
            if(data != null) {
                for (char c : getStringValue(data).toCharArray()) {
                    charSet.add(c);
                }
            }
        }
        int maxCnt = charSet.size();
        // With one distinct character ln 1 is 0, so the quotient is infinite and casts to
        // Integer.MAX_VALUE, leaving the average length to decide; with no characters the quotient
        // casts to 0.
        int logVal = (int) (Math.log(MAX_BOX_SIZE)/Math.log(maxCnt));
        int avaStrLen = tarValList.stream().map(ComparePropValue::getData).filter(Objects::nonNull)
                .map(this::getStringValue).collect(Collectors.averagingInt(String::length)).intValue();
        // An empty or all-null probe side averages 0, and max keeps the result from dropping below
        // 0.
        return Math.max(0, Math.min(avaStrLen-1, logVal));
    }


    /**
     * Collects src positions from every leaf below indexMap, recursing through nested maps; tar
     * sets are not read.
     */
    private void addAllSrc(Map<Character, Object> indexMap, List<CharObj> srcIndexList) {
        for (Object val : indexMap.values()) {
            if (val instanceof CharObjModel) {
                srcIndexList.addAll(((CharObjModel) val).getSrcCharObjSet());
            } else {
                addAllSrc((Map<Character, Object>) val, srcIndexList);
            }
        }
    }

    /**
     * 取最后一个实际索引
     * @param charIndexList
     */
    private Map<Character, Object> getLastIndexMap(Map<Character, Object> model, List<Character> charIndexList){
        // Follows every key but the last and returns the map that holds the last key; every key on
        // the path must already exist in the model.
        Map<Character, Object> prevMap = model;
        for (int i = 0; i < charIndexList.size()-1; i++) {
            Character c = charIndexList.get(i);
            prevMap = (Map<Character, Object>)prevMap.get(c);
        }
        return prevMap;
    }

    /**
     * 顶点对象 例如 SRC: abc  其中a对象, index值为0, 关联的数据ID列表List[ID1, ID2, ID3,...]
     */
    private static class CharObj{
        // 与原始对象关联的ID值
        private Object id;
        // 字符位置
        private int index;
        // 索引模型
        private CharObjModel charModel;
        // 前一个字符
        private CharObj prevChar;


        public CharObj() {
        }

        public CharObj(Object id, int index, CharObjModel charModel, CharObj prevChar) {
            this.id = id;
            this.index = index;
            this.charModel = charModel;
            this.prevChar = prevChar;
        }

        public Object getId() {
            return id;
        }

        public void setId(Object id) {
            this.id = id;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public CharObjModel getCharModel() {
            return charModel;
        }

        public void setCharModel(CharObjModel charModel) {
            this.charModel = charModel;
        }

        /**
         * Null for position 0; intersectSrcArr follows these links backwards over probe positions.
         */
        public CharObj getPrevChar() {
            return prevChar;
        }

        public void setPrevChar(CharObj prevChar) {
            this.prevChar = prevChar;
        }

        /**
         * Equality and hash use only id and index, so copies and model objects for the same value
         * position are interchangeable in sets, and the model and prevChar links are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CharObj charObj = (CharObj) o;
            return index == charObj.index && Objects.equals(id, charObj.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, index);
        }
    }

    /**
     * 索引模型 例如 SRC: abc  其中a对象, index值为0 a模型关联的idList结果集数组为; [ID1, ID2, ID3, ...]
     */
    private static class CharObjModel{
        // 源记录信息
        private Set<CharObj> srcCharObjSet = new HashSet<>();
        private Set<CharObj> tarCharObjSet = new HashSet<>();

        public CharObjModel() {
        }

        public Set<CharObj> getSrcCharObjSet() {
            return srcCharObjSet;
        }

        public void setSrcCharObjSet(Set<CharObj> srcCharObjSet) {
            this.srcCharObjSet = srcCharObjSet;
        }

        public Set<CharObj> getTarCharObjSet() {
            return tarCharObjSet;
        }

        public void setTarCharObjSet(Set<CharObj> tarCharObjSet) {
            this.tarCharObjSet = tarCharObjSet;
        }
    }
}
