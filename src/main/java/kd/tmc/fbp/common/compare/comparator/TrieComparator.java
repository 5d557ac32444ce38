/*
 * For each value on the probing side, finds every value on the other side whose full string occurs
 * inside it, using a character trie built from that other side. doCompare swaps the two sets when
 * reversed, builds the trie and probes with each remaining value. find restarts a walk from the
 * root at every starting offset and collects the nodes that end a stored value. Results put
 * original src ids in the src set and original tar ids in the tar set, whichever side was stored.
 */
package kd.tmc.fbp.common.compare.comparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareUnitResult;

public class TrieComparator extends AbstractComparator {

    /**
     * Direction codes from the rule's extra value: NORMAL stores tar in the trie and probes with
     * src, REVERSE stores src and probes with tar, and BOTH concatenates the two passes.
     */
    private static final int DIRECT_REVERSE  = -1;
    private static final int DIRECT_BOTH  = 0;
    private static final int DIRECT_NORMAL  = 1;

    @Override
    public List<CompareUnitResult> compare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, CompareRule rule) {

        Integer type  = null;
        try {
            // A non-Integer extra value is caught and treated like a missing one, giving the
            // normal direction; integers other than -1 and 0 also fall to normal.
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
            resultList = doCompare(srcValList, tarValList, false);
            resultList.addAll(doCompare(srcValList, tarValList, true));
        }else if(type.intValue() == DIRECT_REVERSE){
            // 先建立SRC的字典树, 遍历TAR匹配
            resultList = doCompare(srcValList, tarValList, true);
        }else{
            // 先建立TAR的字典树, 遍历SRC匹配
            resultList = doCompare(srcValList, tarValList, false);
        }
        return resultList;
    }

    private List<CompareUnitResult> doCompare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, boolean isReversed) {

        List<CompareUnitResult> resultList = new ArrayList<>();
        if(isReversed){
            // 交换src, tar
            Set<ComparePropValue> temp = tarValList;
            tarValList = srcValList;
            srcValList = temp;
        }

        TireTree tree = buildTree(tarValList);
        for (ComparePropValue srcVal : srcValList) {
            String srcStr = getStringValue(srcVal.getData());
            Set<TireTreeNode> nodeSet = tree.find(srcStr);
            // A probe with no hit, or with null data, yields no result.
            if(nodeSet.isEmpty() || srcVal.getData() == null){
                continue;
            }
            Set<Object> srcIdSet = new HashSet<>();
            Set<Object> tarIdSet = new HashSet<>();
            // 找到所有节点
            Set<Object> idSet = new HashSet<>();
            for (TireTreeNode node : nodeSet) {
                idSet.addAll(node.getIds());
            }
            // idSet holds stored-side ids; in the reversed pass the stored side is the original
            // src, so those ids go to srcIdSet and the probe, an original tar value, goes to
            // tarIdSet.
            if(isReversed){
                srcIdSet.addAll(idSet);
                tarIdSet.add(srcVal.getId());
            }else{
                srcIdSet.add(srcVal.getId());
                tarIdSet.addAll(idSet);
            }

            CompareUnitResult  result = new CompareUnitResult(srcIdSet, tarIdSet);
            resultList.add(result);
        }
        return resultList;
    }

    private TireTree buildTree(Set<ComparePropValue> valSet){
        TireTree tree = new TireTree();
        for (ComparePropValue propVal : valSet) {
            // 索引需要一段一段进行搜集
            String str = getStringValue(propVal.getData());
            // Only the node for the last character gets the value's id, so ids mark complete
            // stored strings; an empty string creates no node and is never found.
            char[] chArr = str.toCharArray();
            TireTreeNode node = tree.getRoot();
            for (int i = 0; i < chArr.length; i++) {
                node = node.addChild(chArr[i]);
                if(i == chArr.length-1){
                    node.getIds().add(propVal.getId());
                }
            }
        }
        // 计算最小间距
        tree.calcMinDistance();

        return tree;
    }

    class TireTree{

        TireTreeNode root;

        TireTree(){
            this.root = new TireTreeNode();
        }

        TireTreeNode getRoot(){
            return root;
        }

        Set<TireTreeNode> find(String target){
            Set<TireTreeNode> nodeSet = new HashSet<>();
            char[] chArr = target.toCharArray();

            // Example: with "bc" stored and probe "abcd", the walk from offset 1 reaches b then c,
            // whose id set is non-empty, so that node is added; walks from the other offsets miss
            // on their first character.
            for (int i = 0; i < chArr.length; i++) {
                // 从头遍历
                // 从root匹配
                TireTreeNode node = root;
                for (int j = i; j < chArr.length; j++) {
                    char ch = chArr[j];

                    // 看还剩多少位
                    int len = chArr.length - j;
                    // Stops this walk when fewer characters remain than the node's minDistance
                    // field.
                    if(len < node.minDistance){
                        break;
                    }

                    node =  node.getChild(ch);
                    if(node == null){
                        break;
                    }
                    // The set holds each node once even when it is reached from several offsets;
                    // the root itself is never tested here.
                    if(!node.getIds().isEmpty()){
                        nodeSet.add(node);
                    }
                }

            }
            return nodeSet;
        }

        void calcMinDistance(){
            doCalcMinDistance(root);
        }

        /**
         * Returns 1 for a node without children and otherwise the smallest result among its
         * children, computed bottom-up over the whole trie.
         */
        int doCalcMinDistance(TireTreeNode node){
            int minDistance = Integer.MAX_VALUE;
            List<TireTreeNode> children = node.getAllChild();
            for (TireTreeNode child : children) {
                minDistance = Math.min(minDistance, doCalcMinDistance(child));
            }
            // 没有子节点时取1
            if(minDistance == Integer.MAX_VALUE){
                minDistance = 1;
            }
            return minDistance;
        }
    }

    class  TireTreeNode{
        char ch;
        int minDistance;
        /**
         * Children live in childList until addChild switches to childMap; exactly one of the two
         * is non-null at any time.
         */
        Map<Character, TireTreeNode> childMap;
        List<TireTreeNode> childList;
        Set<Object> idSet;

        // 子节点数量达到该值后, 由列表改为Map存储
        final static int THREHOLD = 6;

        /**
         * Used for the root, which gets no id set, so getIds on it returns null.
         */
        TireTreeNode(){
            childList = new ArrayList<>();
        }

        TireTreeNode(Character ch){
            this.ch = ch;
            childList = new ArrayList<>();
            idSet = new HashSet<>();
        }

        /**
         * In list mode a miss returns null; in map mode a miss inserts and returns a new empty
         * child, so callers in that mode always get a node.
         */
        TireTreeNode getChild(char ch){
            TireTreeNode node = null;
            if(childList != null){
                for (TireTreeNode child : childList) {
                    if(child.ch == ch){
                        node = child;
                        return node;
                    }
                }
                return node;
            }else{
                node = childMap.computeIfAbsent(ch, o -> new TireTreeNode(ch));
                return node;
            }
        }

        List<TireTreeNode> getAllChild(){
            if(childList != null){
                return childList;
            }else{
               // Map mode returns a copy of the values, while list mode returns the live list.
               return new ArrayList<>(childMap.values());
            }
        }

        /**
         * Up to six children stay in the list; adding a seventh moves all seven into a map and
         * drops the list.
         */
        TireTreeNode addChild(char ch){
            TireTreeNode node = getChild(ch);
            if(node != null){
                return node;
            }
            node = new TireTreeNode(ch);
            if(childList != null){
                if(childList.size() < THREHOLD){
                    childList.add(node);
                }else{
                    childMap = new HashMap<>(childList.size()+1);
                    for (TireTreeNode child : childList) {
                        childMap.put(child.ch, child);
                    }
                    childMap.put(ch, node);
                    childList = null;
                }
            }else{
                childMap.put(ch, node);
            }
            return node;
        }

        Set<Object> getIds(){
            return idSet;
        }
    }
}
