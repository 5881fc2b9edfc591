/*
 * Runs a five-card poker hand against a dealer. The player antes in units of 1, 5 or 25, is dealt
 * five cards, may swap one card for a fee equal to the ante, then folds or raises twice the ante
 * to see the dealer's hand. A single stage number drives both handleKey and paint: handleKey moves
 * the selection or acts on FIRE or key 5, and paint reads the stage to place the arrow or the
 * button box and to choose the button label. Cards are ids 1 to 52 looked up in the static Rank
 * and Suit tables. Hands are sorted by rank, highest first, before rankHand, resolveRound and the
 * tie breakers read them. Dealing, swapping and the showdown run inside handleKey, with
 * half-second sleeps and forced repaints.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, the card tables and the card row positions are static, so constructing another table
 * reloads the images and overwrites the positions every instance uses.
 */
public final class PokerTable
{
    private int                     screenWidth;    // canvas.getWidth()

    private int                     cardWidth;      // card.getWidth()
    private int                     cardHeight;     // card.getHeight()
    /**
     * Card ids of the player's hand, sorted by rank highest first once dealt. A 0 marks an empty
     * slot that paint skips, and -1 a slot being replaced, which paint shows face down.
     */
    private int[]                   playerCards     = new int[5];           
    /**
     * Dealer card ids, kept in deal order until the raise sorts them. Paint shows slot 4 face up
     * and hides the rest until dealerRevealed is set.
     */
    private int[]                   dealerCards     = new int[5];

    /**
     * Shared by handleKey and paint, with the meanings listed in startGame. For 8 to 12 the value
     * minus 8 is the player's card slot, so stage 10 selects playerCards[2].
     */
    private int                     stage;
    /**
     * Set while dealCards, replaceCard or the showdown runs, and handleKey returns early while it
     * is set. rankHand sets it again, and the result method called after it clears it.
     */
    private boolean                 dealing;
    /**
     * Set after a showdown; the next key only clears the table and does nothing more.
     */
    private boolean                 roundFinished;
    /**
     * While false, paint hides every dealer card except slot 4.
     */
    private boolean                 dealerRevealed;
    /**
     * Limits the player to one swap per round, because DOWN from Raise reaches Change only while
     * this is false.
     */
    private boolean                 cardChanged;

    /**
     * Stakes already taken out of chips. Tie, payWinnings and Clear add the ante back, while a
     * fold or a loss keeps it.
     */
    private int                     ante;
    /**
     * Twice the ante, taken from chips when the player raises.
     */
    private int                     raiseBet;
    /**
     * Equal to the ante while a swap is pending. It is zeroed once the card is replaced and is
     * never added back to chips.
     */
    private int                     changeBet;
    /**
     * Winnings on top of the returned stakes, drawn as a chip stack after a win.
     */
    private int                     payout;
    /**
     * Stops paint from overwriting the result text in stage 0. handleKey clears it on every key.
     */
    private boolean                 resultShown;

    /**
     * The x values are recomputed by the constructor to center five cards, while the y values stay
     * fixed.
     */
    private static int              playerX         = 34;
    private static int              playerY         = 158;
    private static int              dealerX         = 34;
    private static int              dealerY         = 50;
    /**
     * Centers of the chip stacks for the ante, the swap fee and the raise.
     */
    private int                     anteChipX, anteChipY, changeChipX, changeChipY, raiseChipX, raiseChipY;
    /**
     * Arrow anchors indexed by stage. Paint reads them only for stages 1 to 3, because other
     * stages draw the button box or the arrow under a card.
     */
    private static int[]            bottomX         =
                                                        { 95, 163, 179, 192, 92, 92, 92, 92, 44, 66, 88, 110,
                                                                132 };
    private static int[]            bottomY         =
                                                        { 194, 224, 219, 213, 194, 194, 194, 194, 150, 150, 150,
                                                                150, 150 };

    /**
     * Player's bankroll. Bets are subtracted when placed, and stakes plus winnings are added back
     * on settlement.
     */
    public int                      chips;
    /**
     * Amount that one FIRE on a bet-unit stage moves from chips to the ante: 1, 5 or 25, as set by
     * LEFT and RIGHT.
     */
    private int                     betUnit;
    /**
     * Set both by paint for stage 0 and 4 and by the key and result handlers; drawn right-aligned
     * at the top.
     */
    private String                  statusText;
    private String                  buttonLabel;

    private Poker                   game;
    private GameCanvas              canvas;
    private Random                  rand;

    private Font                    boldFont;
    private Font                    plainFont;

    // cards
    private static int[]            Rank            = new int[53];
    /**
     * Rank and Suit are indexed by card id 1 to 52, and index 0 holds rank 0. Each suit block of
     * 13 opens with its ace at rank 14, followed by ranks 2 to 13. An ace in an A-5-4-3-2 hand is
     * set to 1, and because the tables are shared by both hands, aces are reset to 14 before each
     * deal and after each round.
     */
    private static int[]            Suit            = new int[53];
    /**
     * Ids dealt this round, stored from index 1 up to the first 0. dealCards clears it, and
     * drawUniqueCard scans it and appends to it.
     */
    private static int[]            deckUsed        = new int[53];
    private static Image            bg, arrow, card, cardBack, greenChips, whiteChips, redChips;
    private static Image            suit1, suit2, suit3, suit4;
    /**
     * Button box that paint centers the label in.
     */
    public int                      buttonX         = 111;
    public int                      buttonY         = 254;
    
    public int                      buttonWidth     = 42;
    public int                      buttonHeight    = 16;
    
    // cardFaces
    public int                      faceIndex       = 0;
    /**
     * Top-left corner of the last rank glyph drawn, written by drawCardFace.
     */
    public int                      faceX           = 0;
    public int                      faceY           = 0;
    /**
     * Two rank strips, each holding 13 glyphs of equal width. Index 0 serves suits 1 and 2, and
     * index 1 serves suits 3 and 4.
     */
    private static Image[]          cardFaces;

    /*
     * Card face index: 0 - black 1 - red
     */

    public PokerTable(Poker game, GameCanvas canvas)
    {
        this.canvas = canvas;

        this.ante = 0;
        this.changeBet = 0;
        this.raiseBet = 0;
        this.payout = 0;
        this.statusText = "";
        this.buttonLabel = "Start";

        this.rand = new Random();

        // load fonts
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //load images
        try
        {
            bg = Image.createImage("/background.png");
            arrow = Image.createImage("/arrow.png");
            greenChips = Image.createImage("/greenChip.png");
            whiteChips = Image.createImage("/grayChip.png");
            redChips = Image.createImage("/redChip.png");
            suit1 = Image.createImage("/1.png");
            suit2 = Image.createImage("/2.png");
            suit3 = Image.createImage("/3.png");
            suit4 = Image.createImage("/4.png");
            card = Image.createImage("/card.png");
            cardBack = Image.createImage("/back.png");
            cardFaces = new Image[2];
            cardFaces[0] = Image.createImage("/black.png");
            cardFaces[1] = Image.createImage("/red.png");

            // Create all faces of cards
            Rank[0] = 0;
            // Ids 1, 14, 27 and 40 are the aces that open each suit block, ranked 14 so they sort
            // above the king.
            Suit[1] = 1;
            Rank[1] = 14;
            Suit[14] = 2;
            Rank[14] = 14;
            Suit[27] = 3;
            Rank[27] = 14;
            Suit[40] = 4;
            Rank[40] = 14;

            // Ranks and suits
            for (int i = 2; i < 14; i++)
            {
                // For i from 2 to 13 the four blocks get rank i at ids i, 13+i, 26+i and 39+i; for
                // example, id 28 is rank 2 of suit 3 and id 52 is rank 13 of suit 4.
                Rank[i] = i;
                Suit[i] = 1;
                Rank[13 + i] = i;
                Suit[13 + i] = 2;
                Rank[26 + i] = i;
                Suit[26 + i] = 3;
                Rank[39 + i] = i;
                Suit[39 + i] = 4;
            }
        }
        catch (NullPointerException npe)
        {
        }
        catch (IOException ioe)
        {
        }

        this.game = game;

        this.screenWidth = canvas.getWidth();

        // The size of the frame image sets the spacing of every card, so cards are laid edge to
        // edge.
        cardWidth = card.getWidth();
        cardHeight = card.getHeight();

        betUnit = 5;
        // Starts on the $5 bet unit, matching betUnit.
        stage = 2;

        //some initialization
        playerX = (screenWidth - cardWidth * 5) / 2;
        dealerX = (screenWidth - cardWidth * 5) / 2;

        // The ante stack sits at the horizontal center. The swap-fee stack is 13 pixels right and
        // 8 up, and the raise stack is 8 below.
        anteChipX = screenWidth / 2;
        anteChipY = 101 + 10;
        changeChipX = anteChipX + 13;
        changeChipY = anteChipY - 8;
        raiseChipX = anteChipX;
        raiseChipY = anteChipY + 8;
    }

    /**
     * Begins a session with the given bankroll on the Deal control, with no bets and no cards. It
     * leaves dealerRevealed, cardChanged and roundFinished as they were.
     */
    public final void startGame(int chips)
    {
        System.out.println("inside init()");
        
        this.chips = chips;

        stage = 0; // 0: init, 1~3: choose bet unit, 4: clear choice, 5: Fold, 6: Raise, 7: Change
                   // card,
                   // 8~12: change positions

        // clear everything
        this.ante = 0;
        this.changeBet = 0;
        this.raiseBet = 0;
        this.payout = 0;

        // trash cards
        playerCards[0] = playerCards[1] = playerCards[2] = playerCards[3] = playerCards[4] = 0;
        dealerCards[0] = dealerCards[1] = dealerCards[2] = dealerCards[3] = dealerCards[4] = 0;

        resultShown = false;
    }

    /**
     * Redraws the whole table from fields on each call. It also writes statusText and buttonLabel,
     * so the text shown follows the stage at paint time.
     */
    public final void paint(Graphics g)
    {
        int i;
        g.setFont(boldFont);

        // render background
        g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

        // draw arrow
        if (stage == 0 || stage == 4 || stage == 5 || stage == 6 || stage == 7)
        {
            // Draw the box color
            g.setColor(255, 0, 16);
            // Stages 0 and 4 to 7 outline the button box instead of drawing the arrow.
            g.drawRect(92, 252, 62, 17);
            g.setFont(boldFont);
        }
        else if (stage >= 8)
        {
            // Card-slot stages put the arrow under the selected card; stage 9 centers it at
            // playerX + cardWidth + cardWidth / 2.
            g.drawImage(arrow, playerX + cardWidth * (stage - 8) + cardWidth / 2, playerY
                    + cardHeight + arrow.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            // Only stages 1 to 3 reach this branch.
            g.drawImage(arrow, bottomX[stage], bottomY[stage], Graphics.HCENTER | Graphics.TOP);
        }

        //draw bet chip(s)
        if (ante > 0)
        {
            drawChips(ante, anteChipX, anteChipY, g);
        }

        if (changeBet > 0)
        {
            drawChips(changeBet, changeChipX, changeChipY, g);
        }

        if (raiseBet > 0)
        {
            drawChips(raiseBet, raiseChipX, raiseChipY, g);
        }

        if (payout > 0)
        {
            // raiseChipX equals screenWidth / 2, so this x is the center too: 120 + (120 - 120) =
            // 120 on a 240-pixel canvas. The payout stack is drawn after the raise stack at the
            // same point.
            drawChips(payout, screenWidth / 2 + (screenWidth / 2 - raiseChipX), raiseChipY, g);
        }

        // draw player cards
        for (i = 0; i < 5; i++)
        {
            // Ids above 0 are drawn face up and -1 face down, while 0 leaves the slot empty.
            if (playerCards[i] > 0)
            {
                drawCard(playerCards[i], playerX + cardWidth * i, playerY, g);
            }
            else if (playerCards[i] < 0)
            {
                g.drawImage(cardBack, playerX + cardWidth * i, playerY, Graphics.TOP | Graphics.LEFT);
            }

            // draw dealer cards     
            if (dealerCards[i] > 0)
            {
                // Before the raise, slot 4 holds the last dealer card dealt, which is the one left
                // face up.
                if ((dealerRevealed) || (i == 4))
                {
                    drawCard(dealerCards[i], dealerX + cardWidth * i, dealerY, g);
                }
                else
                {
                    g.drawImage(cardBack, dealerX + cardWidth * i, dealerY, Graphics.TOP | Graphics.LEFT);
                    
                }
            }
        }

        g.setColor(0, 0, 0);

        // set button text
        switch (stage)
        {
            case 0:
                // A shown result stays in statusText until the next key clears resultShown.
                if (!resultShown)
                {
                    if (ante > 0)
                    {
                        statusText = "Ante: $" + ante;
                        buttonLabel = "Deal";
                    }
                    else
                        statusText = "Place Ante Bet!";
                }
                buttonLabel = "Deal";
                break;
            case 1:
            case 2:
            case 3:
                buttonLabel = "Deal";
                break;
            case 4:
                buttonLabel = "Clear";
                statusText = "Ante: $" + ante;
                break;
            case 5:
                buttonLabel = "Fold";
                break;
            case 6:
                buttonLabel = "Raise";
                break;
            case 7:
                buttonLabel = "Change";
                break;
            default:
                buttonLabel = "";
                break;
        }

        g.setColor(150, 200, 150);
        g.setFont(plainFont);
        // Centers the upper-case label in the button box, horizontally by its text width and
        // vertically by the line height.
        canvas.drawText(2,
                    g, buttonLabel.toUpperCase(),
        		buttonX + (buttonWidth-TextMetrics.width(buttonLabel.toUpperCase())) / 2,
        		buttonY + (buttonHeight-canvas.metrics.height) / 2);
        
        g.setColor(255, 255, 255);
        g.setFont(boldFont);
        g.setColor(255, 255, 0);
        // Status text is right-aligned and the bankroll left-aligned, both on the top line.
        g.drawString(statusText, screenWidth - 5, 3, Graphics.TOP | Graphics.RIGHT);
        g.drawString("$" + chips, 5, 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Picks the suit icon from the id block: ids below 14 are suit 1, below 27 suit 2, and below
     * 40 suit 3. It also sets faceIndex, which chooses cardFaces[0] for suits 1 and 2 or
     * cardFaces[1] for suits 3 and 4. drawCardFace reads faceIndex, so the icon must be set first.
     */
    private void drawCard(int index, int x, int y, Graphics g)
    {
        // card border
        g.drawImage(card, x, y, Graphics.TOP | Graphics.LEFT);

        // card suit icon 
        if (index < 14)
        {
            // Suit icons are centered across the card, 4 pixels above its bottom edge.
            g.drawImage(suit1, x + (cardWidth - suit1.getWidth()) / 2, y + cardHeight
                    - suit1.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            faceIndex = 0;
        }
        else if (index < 27)
        {
            g.drawImage(suit2, x + (cardWidth - suit2.getWidth()) / 2, y + cardHeight
                    - suit2.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            faceIndex = 0;
        }
        else if (index < 40)
        {
            g.drawImage(suit3, x + (cardWidth - suit3.getWidth()) / 2, y + cardHeight
                    - suit3.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            faceIndex = 1;
        }
        else
        {
            g.drawImage(suit4, x + (cardWidth - suit4.getWidth()) / 2, y + cardHeight
                    - suit4.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            faceIndex = 1;
        }

        // card face
        drawCardFace(index, x, y, g);
    }

    private void drawCardFace(int index, int x, int y, Graphics g)
    {
        // The glyph width is one thirteenth of the strip. Rank 10 takes column 9, so for a
        // 260-pixel strip the source x is 9 * 260 / 13 = 180, and an ace at rank 14 or 1 takes
        // column 0.
        this.faceX = x + (cardWidth - (cardFaces[faceIndex].getWidth() / 13)) / 2;
        this.faceY = y + 2;

        // the face strip holds 13 ranks side by side, ace first
        GameCanvas.drawImageRegion(g, cardFaces[faceIndex], this.faceX, this.faceY,
                cardFaces[faceIndex].getWidth() / 13, cardFaces[faceIndex].getHeight(),
                (Rank[index] == 1 || Rank[index] == 14 ? 0 : Rank[index] - 1) * cardFaces[faceIndex].getWidth() / 13, 0);
        
        // Sets the clip to the whole canvas, so drawing after this call is not limited by an
        // earlier clip.
        g.setClip(0, 0, canvas.getWidth(),canvas.getHeight());
    }

    /**
     * Handles one key. A finished round uses the key only to clear the table; otherwise FIRE or 5
     * acts on the current stage, and UP, DOWN, LEFT and RIGHT move between stages. Dealing,
     * swapping and the showdown all run inside this call.
     */
    public final void handleKey(int keyCode)
    {
        // Clearing this on every key lets paint rewrite the stage 0 status after a result was
        // shown.
        resultShown = false;
        
        System.out.println("----------" + keyCode);

        // canvas.reset() is called ahead of the dealing and finished-round checks.
        if (keyCode == -7)
            canvas.reset();
        
        // Keys that arrive while a deal or a swap is running are ignored.
        if (dealing == true)
        {
            return;
        }

        // Process the options after the rounds are finished
        if (roundFinished == true)
        {
            // The result methods already settled the chips, so zeroing the bets here only removes
            // the stacks drawn.
            ante = 0;
            changeBet = 0;
            raiseBet = 0;
            payout = 0;

            // trash cards
            playerCards[0] = playerCards[1] = playerCards[2] = playerCards[3] = playerCards[4] = 0;
            // Cards are removed, and the next line returns to 14 any ace that was set to rank 1
            // for an A-5-4-3-2 hand.
            dealerCards[0] = dealerCards[1] = dealerCards[2] = dealerCards[3] = dealerCards[4] = 0;

            // ace
            Rank[1] = Rank[14] = Rank[27] = Rank[40] = 14;

            statusText = "Place Ante Bet!";
            this.canvas.repaint();
            this.canvas.serviceRepaints();

            // The key that clears the table does nothing else.
            roundFinished = false;
            return;
        }

        if ((keyCode == Canvas.KEY_NUM5) || (canvas.getGameAction(keyCode) == Canvas.FIRE))
        {
            switch (stage)
            {
                case 0:
                    dealerRevealed = false;
                    // The ante must be at least 5 to deal.
                    if (ante > 4)
                    {
                        cardChanged = false;
                        // Aces are reset before dealing because Rank is shared and an earlier hand
                        // may have left one at 1.
                        Rank[1] = Rank[14] = Rank[27] = Rank[40] = 14;
                        // Stage 5 is set before dealing, so the Fold box is selected once the
                        // cards are out.
                        stage = 5;
                        // Blocks for eleven half-second pauses, about five and a half seconds,
                        // while the ten cards appear.
                        dealCards();
                    }
                    else
                    {
                        statusText = "Place Ante Bet!";
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    // Caps the ante at 50. With the $25 unit an ante of 30 is refused, since 30 >
                    // 25, while an ante of 25 rises to 50; the refusal returns without a repaint.
                    if (ante > 50 - betUnit)
                    { // can't raise any more
                        return;
                    }
                    // The unit moves from chips to the ante at once, so chips drop as the bet
                    // grows.
                    ante += betUnit;
                    chips -= betUnit;
                    Poker.playSound("lose.mid");
                    statusText = "Ante: $" + ante;

                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    break;

                case 4:
                    // Clear returns the whole ante to chips and stays on the Clear stage.
                    chips += ante;
                    Poker.playSound("win.mid");
                    ante = 0;
                    changeBet = 0;
                    raiseBet = 0;
                    payout = 0;
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    break;

                case 5: // fold: the round is over
                    // Fold forfeits the ante, which is zeroed without being added back to chips.
                    ante = 0;
                    raiseBet = 0;
                    payout = 0;
                    stage = 0;
                    // trash cards
                    playerCards[0] = playerCards[1] = playerCards[2] = playerCards[3] = playerCards[4] = 0;
                    dealerCards[0] = dealerCards[1] = dealerCards[2] = dealerCards[3] = dealerCards[4] = 0;
                    statusText = "Place Ante Bet!";
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    break;

                case 6: // raise
                    // The raise is twice the ante, so an ante of 10 takes 20 more from chips.
                    raiseBet = ante * 2;
                    chips -= raiseBet;
                    Poker.playSound("lose.mid");
                    stage = 0;
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    // Set after the first forced repaint, so that frame still shows the dealer
                    // cards hidden.
                    dealerRevealed = true;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ie)
                    {

                    }
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();

                    // The dealer hand is sorted only now, since rankHand and the tie breakers need
                    // highest-first order.
                    sortCards(false);

                    // An A-5-4-3-2 dealer hand has its ace set to rank 1 and is sorted again to
                    // 5-4-3-2-1, which the straight tests accept.
                    if (Rank[dealerCards[0]] == 14 && Rank[dealerCards[1]] == 5
                            && Rank[dealerCards[2]] == 4 && Rank[dealerCards[3]] == 3
                            && Rank[dealerCards[4]] == 2)
                    {
                        Rank[dealerCards[0]] = 1;
                        sortCards(false);
                    }

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();

                    // Scores both hands and settles the chips.
                    resolveRound(rankHand(playerCards), rankHand(dealerCards));

                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    // Makes the next key clear the table.
                    roundFinished = true;
                    break;

                case 7:
                    statusText = "Change the card";
                    stage = 8;
                    // A swap costs one ante, taken now, and stage 8 points the arrow at slot 0.
                    changeBet = ante;
                    chips -= changeBet;
                    Poker.playSound("lose.mid");

                    break;

                case 8: // card positions!!
                case 9:
                case 10:
                case 11:
                case 12:
                    // The fee is not refunded; zeroing changeBet only removes its chip stack.
                    // Stage 6 then selects Raise, and cardChanged keeps DOWN from reaching Change
                    // again.
                    cardChanged = true;
                    changeBet = 0;
                    // The stage minus 8 is the slot to replace.
                    replaceCard(stage - 8);
                    stage = 6;
                    break;

            }

            // Repaints after every FIRE action, including stages that changed nothing.
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }

        // UP moves Clear back to Deal, Change to Raise and Raise to Fold; other stages stay.
        if ((canvas.getGameAction(keyCode) == Canvas.UP))
        {
            if (stage == 4)
            {
                stage = 0;
            }
            else if (stage == 7 || stage == 6)
            {
                stage--;
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            return;

        }
        else if ((canvas.getGameAction(keyCode) == Canvas.DOWN))
        {
            // DOWN moves Deal to Clear, Fold to Raise, and Raise to Change only before a swap.
            if (stage == 0)
            {
                stage = 4;
            }
            else if (stage == 5)
            {
                stage = 6;
            }
            else if (stage == 6 && cardChanged == false)
            {
                stage = 7;
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();

            return;

        }
        else if ((canvas.getGameAction(keyCode) == Canvas.RIGHT))
        {
            // && binds tighter than ||, so this increments stages 0 to 3 and 8 to 11, stopping on
            // slot 4 at stage 12.
            if (stage < 4 || stage > 7 && stage < 12)
            {
                stage++;
            }
            switch (stage)
            {
                // Each bet-unit stage sets the unit it stands for and shows it.
                case 1:
                    betUnit = 1;
                    statusText = "BET $" + betUnit;
                    break;
                case 2:
                    betUnit = 5;
                    statusText = "BET $" + betUnit;
                    break;
                case 3:
                    betUnit = 25;
                    statusText = "BET $" + betUnit;
                    break;
                // Stepping past $25 lands on 4 and wraps to $1. RIGHT on Clear also arrives here
                // without incrementing, so it jumps to $1.
                case 4:
                    stage = 1;
                    betUnit = 1;
                    statusText = "BET $" + betUnit;
                    break;

            } // end switch
            this.canvas.repaint();
            this.canvas.serviceRepaints();

        }
        else if ((canvas.getGameAction(keyCode) == Canvas.LEFT))
        {
            // LEFT steps back from the bet units to Deal, and stops at stage 8 for card positions.
            if (stage < 4 && stage > 0 || stage > 8)
            {
                // Parsed as stages 1 to 3, or above 8. So stage 1 goes back to Deal, and stages 0
                // and 4 to 8 stay.
                stage--;
            }
            // Landing on Deal keeps the previous betUnit.
            switch (stage)
            {
                case 1:
                    betUnit = 1;
                    statusText = "BET $" + betUnit;
                    break;
                case 2:
                    betUnit = 5;
                    statusText = "BET $" + betUnit;
                    break;
                case 3:
                    betUnit = 25;
                    statusText = "BET $" + betUnit;
                    break;

            } // end switch

            this.canvas.repaint();
            this.canvas.serviceRepaints();

        }
    }

    /**
     * Deals five cards to each side, alternating player and dealer, from a fresh deck. A
     * half-second pause and a forced repaint follow each card, so the deal is seen card by card.
     * Only the player's hand is sorted here.
     */
    private void dealCards()
    {
        int i;
        // Set for the whole deal, so handleKey ignores keys until it ends.
        dealing = true;

        // initially, no card has been drawn
        for (i = 0; i < 53; i++)
        {
            // Zeroing the list makes every id available again.
            deckUsed[i] = 0;
        }

        // draw 5 cards
        System.out.println("Move");
        for (i = 0; i < 5; i++)
        {
            playerCards[i] = drawUniqueCard();

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ie)
            {
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();

            dealerCards[i] = drawUniqueCard();

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ie)
            {
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }

        // Sorts the player's hand highest first, then handles A-5-4-3-2: the ace is set to rank 1
        // and the next sort gives 5-4-3-2-1, a run the straight tests accept.
        sortCards(true);
        if (Rank[playerCards[0]] == 14 && Rank[playerCards[1]] == 5 && Rank[playerCards[2]] == 4
                && Rank[playerCards[3]] == 3 && Rank[playerCards[4]] == 2)
        {
            Rank[playerCards[0]] = 1;
            sortCards(true);
        }

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        dealing = false;
    }

    /**
     * Exchange sort by rank, highest first: pass i swaps into slot i any later card of higher
     * rank, so after pass 0 the top rank is in slot 0. Equal ranks are not swapped. Only the
     * player branch repaints after each pass, which shows the hand moving into order.
     */
    private void sortCards(boolean player)
    {
        int temp, i, j;

        if (player)
        {
            for (i = 0; i < 5; i++)
            {
                for (j = i + 1; j < 5; j++)
                {
                    if (Rank[playerCards[i]] < Rank[playerCards[j]])
                    {
                        temp = playerCards[i];
                        playerCards[i] = playerCards[j];
                        playerCards[j] = temp;
                    }
                }
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
        }
        else
        {
            for (i = 0; i < 5; i++)
            {
                for (j = i + 1; j < 5; j++)
                {
                    if (Rank[dealerCards[i]] < Rank[dealerCards[j]])
                    {
                        temp = dealerCards[i];
                        dealerCards[i] = dealerCards[j];
                        dealerCards[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Shows a card back at the chosen slot, then draws a new unique card. It sets the aces back to
     * 14, re-sorts and re-applies the wheel ace check, because the slot order and the straight may
     * change.
     */
    private void replaceCard(int index)
    {
        dealing = true;
        System.out.println("ChangeCard");
        // -1 makes paint show a card back in the slot during the pause.
        playerCards[index] = -1;
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // deckUsed still holds every id dealt this round, so the card swapped out cannot be drawn
        // again.
        playerCards[index] = drawUniqueCard();
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        Rank[1] = Rank[14] = Rank[27] = Rank[40] = 14;
        sortCards(true);
        if (Rank[playerCards[0]] == 14 && Rank[playerCards[1]] == 5 && Rank[playerCards[2]] == 4
                && Rank[playerCards[3]] == 3 && Rank[playerCards[4]] == 2)
        {
            Rank[playerCards[0]] = 1;
            sortCards(true);
        }

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
        }
        this.canvas.repaint();
        this.canvas.serviceRepaints();

        dealing = false;
    }

    /**
     * Scores a hand sorted highest first, from 10 for a royal flush down to 2 for one pair, 1 for
     * ace-king high and 0 otherwise. The order of the tests matters, because a stronger hand also
     * passes the weaker tests below it, such as a full house passing the three-of-a-kind test. It
     * sets dealing, which the result method called afterwards clears.
     */
    private int rankHand(int[] hand)
    {
        dealing = true;

        //Royal Flush
        if ((Rank[hand[0]] == 14) && (Rank[hand[1]] == 13) && (Rank[hand[2]] == 12)
                && (Rank[hand[3]] == 11) && (Rank[hand[4]] == 10) && (Suit[hand[0]] == Suit[hand[1]])
                && (Suit[hand[1]] == Suit[hand[2]]) && (Suit[hand[2]] == Suit[hand[3]])
                && (Suit[hand[3]] == Suit[hand[4]]))
        {
            return 10;
        }
        //Straight Flush
        else if ((Suit[hand[0]] == Suit[hand[1]]) && (Suit[hand[1]] == Suit[hand[2]])
                && (Suit[hand[2]] == Suit[hand[3]]) && (Suit[hand[3]] == Suit[hand[4]])
                && (Rank[hand[0]] == (Rank[hand[1]] + 1)) && (Rank[hand[1]] == (Rank[hand[2]] + 1))
                && (Rank[hand[2]] == (Rank[hand[3]] + 1)) && (Rank[hand[3]] == (Rank[hand[4]] + 1)))
        {
            return 9;
        }
        //Four of a kind
        else if (
                (Rank[hand[1]] == Rank[hand[2]]) && (Rank[hand[2]] == Rank[hand[3]])
                && ( (Rank[hand[0]] == Rank[hand[1]]) || (Rank[hand[3]] == Rank[hand[4]]) ) )
        {
            // Sorted, four equal ranks fill slots 0 to 3 or 1 to 4, so slots 1 to 3 match and one
            // end joins them, as in 9 9 9 9 4 or K 9 9 9 9.
            return 8;
        }
        //Full house
        else if ( (Rank[hand[0]] == Rank[hand[1]]) && (Rank[hand[3]] == Rank[hand[4]])
                && ( (Rank[hand[1]] == Rank[hand[2]]) || (Rank[hand[2]] == Rank[hand[3]]) ))
        {
            // A sorted full house reads AAABB or BBAAA: both end pairs match and the middle card
            // joins one of them.
            return 7;
        }
        // Flush
        else if ((Suit[hand[0]] == Suit[hand[1]]) && (Suit[hand[1]] == Suit[hand[2]])
                && (Suit[hand[2]] == Suit[hand[3]]) && (Suit[hand[3]] == Suit[hand[4]]))
        {
            return 6;
        }
        //Straight
        else if ((Rank[hand[0]] == (Rank[hand[1]] + 1)) && (Rank[hand[1]] == (Rank[hand[2]] + 1))
                && (Rank[hand[2]] == (Rank[hand[3]] + 1)) && (Rank[hand[3]] == (Rank[hand[4]] + 1)))
        {
            // Needs each rank one above the next, as in 9 8 7 6 5, or 5 4 3 2 1 once a low ace is
            // set to 1.
            return 5;
        }
        //Three of a kind
        else if (((Rank[hand[0]] == Rank[hand[1]]) && (Rank[hand[1]] == Rank[hand[2]]))
                || ((Rank[hand[1]] == Rank[hand[2]]) && (Rank[hand[2]] == Rank[hand[3]]))
                || ((Rank[hand[2]] == Rank[hand[3]]) && (Rank[hand[3]] == Rank[hand[4]])))
        {
            // Three equal ranks in a row at slots 0 to 2, 1 to 3 or 2 to 4.
            return 4;
        }
        //Two pairs
        else if (((Rank[hand[0]] == Rank[hand[1]]) && (Rank[hand[2]] == Rank[hand[3]]))
                || ((Rank[hand[0]] == Rank[hand[1]]) && (Rank[hand[3]] == Rank[hand[4]]))
                || ((Rank[hand[1]] == Rank[hand[2]]) && (Rank[hand[3]] == Rank[hand[4]])))
        {
            // Sorted two pairs take the form AABBC, AABCC or ABBCC, the three pairings tested.
            return 3;
        }
        //One pair
        else if ((Rank[hand[0]] == Rank[hand[1]]) || (Rank[hand[1]] == Rank[hand[2]])
                || (Rank[hand[2]] == Rank[hand[3]]) || (Rank[hand[3]] == Rank[hand[4]]))
        {
            return 2;
        }
        //Ace-King high
        else if ((Rank[hand[0]] == 14) && (Rank[hand[1]] == 13))
        {
            // Ace-king high scores 1, the lowest score with which the dealer qualifies in
            // resolveRound.
            return 1;
        }
        else
        {
            // No pair and not ace-king high; for the dealer this means not qualifying.
            return 0;
        }
    }

    /**
     * Compares the two scores, and the higher one wins. Equal scores go to tie breakers that read
     * the sorted hands and the shared Rank table.
     */
    private void resolveRound(int player, int dealer)
    {
        if (dealer == 0)
        { // dealer didn't qualify
            // A dealer score of 0 pays the player through the default branch of payWinnings,
            // whatever the player holds: with ante 10 and raise 20 it adds 10 + 20 + 10 = 40 to
            // chips.
            payWinnings(15);
            return;
        }
        if (player == dealer)
        {
            System.out.println("Tie:" + player + ":");

            switch (player)
            {
                case 1: // ace-king high: the lower cards decide
                {
                    // settleByHighCards(1) pays through the default branch of payWinnings, which
                    // gives the ante alone.
                    settleByHighCards(player);
                    break;
                }
                case 2:
                {
                    System.out.println("pair");
                    int playerPairCardValue = 0;
                    int dealerPairCardValue = 0;

                    // In a sorted one-pair hand the pair sits at slots 0-1, 1-2 or 2-3, or else at
                    // 3-4.
                    if (Rank[playerCards[0]] == Rank[playerCards[1]])
                        playerPairCardValue = Rank[playerCards[0]];
                    else if (Rank[playerCards[1]] == Rank[playerCards[2]])
                        playerPairCardValue = Rank[playerCards[1]];
                    else if (Rank[playerCards[2]] == Rank[playerCards[3]])
                        playerPairCardValue = Rank[playerCards[2]];
                    else
                        playerPairCardValue = Rank[playerCards[3]];

                    if (Rank[dealerCards[0]] == Rank[dealerCards[1]])
                        dealerPairCardValue = Rank[dealerCards[0]];
                    else if (Rank[dealerCards[1]] == Rank[dealerCards[2]])
                        dealerPairCardValue = Rank[dealerCards[1]];
                    else if (Rank[dealerCards[2]] == Rank[dealerCards[3]])
                        dealerPairCardValue = Rank[dealerCards[2]];
                    else
                        dealerPairCardValue = Rank[dealerCards[3]];

                    System.out.println(Rank[playerCards[0]] + ";" + Rank[playerCards[1]] + ";"
                            + Rank[playerCards[2]] + ";" + Rank[playerCards[3]] + ";"
                            + Rank[playerCards[4]] + ";" + "Players pair rank:" + playerPairCardValue);
                    System.out.println(Rank[dealerCards[0]] + ";" + Rank[dealerCards[1]] + ";"
                            + Rank[dealerCards[2]] + ";" + Rank[dealerCards[3]] + ";"
                            + Rank[dealerCards[4]] + ";" + "Dealers pair rank:" + dealerPairCardValue);

                    if (playerPairCardValue == dealerPairCardValue)
                    {
                        // With pairs of the same rank, the first sorted rank that differs is a
                        // side card, so the side cards decide.
                        settleByHighCards(2);
                    }
                    else if (playerPairCardValue > dealerPairCardValue)
                        payWinnings(2);
                    else
                        dealerWins();
                    break;
                }
                case 3:
                {

                    System.out.println("2pairs");
                    // Sorted two pairs hold the higher pair at slot 1 and the lower pair at slot
                    // 3, so these tests compare the high pairs first, then the low pairs.
                    if (Rank[playerCards[1]] > Rank[dealerCards[1]])
                    {
                        payWinnings(player);
                    }
                    else if (Rank[playerCards[1]] < Rank[dealerCards[1]])
                    {
                        dealerWins();
                    }
                    else if (Rank[playerCards[3]] > Rank[dealerCards[3]])
                    {
                        payWinnings(player);
                    }
                    else if (Rank[playerCards[3]] < Rank[dealerCards[3]])
                    {
                        dealerWins();
                    }
                    else if (Rank[playerCards[0]] + Rank[playerCards[1]] + Rank[playerCards[2]]
                            + Rank[playerCards[3]] + Rank[playerCards[4]] > Rank[dealerCards[0]] + Rank[dealerCards[1]]
                            + Rank[dealerCards[2]] + Rank[dealerCards[3]] + Rank[dealerCards[4]])
                    {
                        // Reached when both pairs match, so the rank sums differ only by the odd
                        // card: K K 7 7 4 sums to 44 and K K 7 7 9 to 49, and the second hand
                        // wins.
                        payWinnings(player);
                    }
                    else if (Rank[playerCards[0]] + Rank[playerCards[1]] + Rank[playerCards[2]]
                            + Rank[playerCards[3]] + Rank[playerCards[4]] < Rank[dealerCards[0]] + Rank[dealerCards[1]]
                            + Rank[dealerCards[2]] + Rank[dealerCards[3]] + Rank[dealerCards[4]])
                    {
                        dealerWins();
                    }
                    else
                        tie();
                    break;
                }
                // Three of a kind, full house and four of a kind fall through to one test on slot
                // 2, which in any such sorted hand lies inside the three or four matching cards.
                // Each rank has only four ids, so both hands cannot match at that rank, and a
                // lower slot-2 rank goes to the dealer.
                case 4: //three of a kind
                    System.out.println("3-Kind");
                case 7: //full house
                    System.out.println("Full house");
                case 8: //four of a kind
                    System.out.println("4-Kind");
                    if (Rank[playerCards[2]] > Rank[dealerCards[2]])
                    {
                        payWinnings(player);
                    }
                    else
                        dealerWins();
                    break;

                case 5: // straight
                    System.out.println("Straight");
                case 9: // straight flush
                    System.out.print("Straight Flush");
                    // The top card decides. An A-5-4-3-2 straight has 5 on top once its ace is set
                    // to 1, so it loses to a 6-high straight.
                    if (Rank[playerCards[0]] > Rank[dealerCards[0]])
                    {
                        payWinnings(player);
                    }
                    else if (Rank[playerCards[0]] < Rank[dealerCards[0]])
                    {
                        dealerWins();
                    }
                    else
                    {
                        tie();
                    }
                    break;

                case 6:
                {
                    System.out.println("Flush");
                    // Steps through the sorted ranks until one differs, stopping at slot 4; the
                    // flush is paid at score 6 if the player's card there is higher.
                    int position = 0;
                    boolean done = false;
                    while (!done)
                    {
                        if (Rank[playerCards[position]] == Rank[dealerCards[position]])
                            position++;
                        else
                            done = true;
                        if (position > 3)
                            done = true;
                    }
                   
                    if (Rank[playerCards[position]] > Rank[dealerCards[position]])
                        payWinnings(player);
                    else if (Rank[playerCards[position]] < Rank[dealerCards[position]])
                        dealerWins();
                    else
                        tie();
                    
                    break;
                }
                case 10:
                    System.out.println("Royal Flush");
                    // Two royal flushes rank the same, so the stakes are returned.
                    tie();
                    break;
            }
        }
        else if (player > dealer)
        {
            payWinnings(player);
            this.canvas.repaint();
            this.canvas.serviceRepaints();

            return;
        }
        else
        {
            // A lower score loses the stakes already taken from chips.
            dealerWins();
        }
    }

    /**
     * Settles two hands of the same category by their sorted ranks, highest first: the first rank
     * that differs decides, and when none differs the round is a tie.
     */
    private void settleByHighCards(int score)
    {
        // The loop stops at slot 4, so the index stays inside the hand.
        int i = 0;
        while (i < 4 && Rank[playerCards[i]] == Rank[dealerCards[i]])
            i++;
        if (Rank[playerCards[i]] > Rank[dealerCards[i]])
            payWinnings(score);
        else if (Rank[playerCards[i]] < Rank[dealerCards[i]])
            dealerWins();
        else
            tie();
    }

    private void tie()
    {
        statusText = "TIE";
        resultShown = true;
        // Returns the ante and the raise; the swap fee is not part of it.
        chips = chips + ante + raiseBet;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        dealing = false;
    }

    /**
     * Bets were taken from chips when placed, so a loss only sets the result text.
     */
    private void dealerWins()
    {
        statusText = "Dealer Wins!";
        resultShown = true;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        dealing = false;
    }

    /**
     * Returns the ante and the raise to chips and adds payout: the ante once, plus the raise times
     * a multiplier for the hand. The multipliers run 1 for a pair, then 2, 3, 4, 5, 7, 15, 50, and
     * 100 for a royal flush. Any score outside 2 to 10, such as 15 for a dealer that does not
     * qualify, pays the ante only.
     */
    private void payWinnings(int score)
    {
        switch (score)
        {
            case 2:
                // Ante 10 and raise 20 give a payout of 30 and add 10 + 20 + 30 = 60 to chips.
                payout = ante + raiseBet;
                chips = chips + ante + raiseBet + payout;
                statusText = "Pair: $" + payout;

                break;
            case 3:
                payout = ante + raiseBet * 2;
                chips = chips + ante + raiseBet + payout;
                statusText = "2 pairs: $" + payout;
                break;
            case 4:
                payout = ante + raiseBet * 3;
                chips = chips + ante + raiseBet + payout;
                statusText = "3 of a Kind: $" + payout;
                break;
            case 5:
                payout = ante + raiseBet * 4;
                chips = chips + ante + raiseBet + payout;
                statusText = "Straight: $" + payout;
                break;
            case 6:
                payout = ante + raiseBet * 5;
                chips = chips + ante + raiseBet + payout;
                statusText = "Flush: $" + payout;
                break;
            case 7:
                payout = ante + raiseBet * 7;
                chips = chips + ante + raiseBet + payout;
                statusText = "Full House: $" + payout;
                break;
            case 8:
                payout = ante + raiseBet * 15;
                chips = chips + ante + raiseBet + payout;
                statusText = "4 of a Kind: $" + payout;
                break;
            case 9:
                payout = ante + raiseBet * 50;
                chips = chips + ante + raiseBet + payout;
                statusText = "Straight Flush: $" + payout;
                break;
            case 10:
                payout = ante + raiseBet * 100;
                chips = chips + ante + raiseBet + payout;
                statusText = "Royal Flush: $" + payout;
                break;
            default: //Dealer Folds
                payout = ante;
                chips = chips + ante + raiseBet + payout;
                statusText = "Dealer folds";
                break;
        }

        resultShown = true;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // Clears the flag set by rankHand.
        dealing = false;
    }
    
    /**
     * Returns a random id from 1 to 52 that is not yet in deckUsed, and appends it there.
     */
    private int drawUniqueCard()
    {
        int k;
        int i = 1;
        // The remainder is taken before Math.abs, so every value maps to 1..52, for example
        // Math.abs(-107 % 52) + 1 = 4.
        k = Math.abs(rand.nextInt() % 52) + 1;

        // restart the scan whenever the card was already dealt
        while (deckUsed[i] != 0)
        {
            if (deckUsed[i] == k)
            {
                // A repeat draws a new id and resets i to 0, which the i++ below turns into 1, so
                // the new id is checked against every card dealt.
                i = 0;
                k = Math.abs(rand.nextInt() % 52) + 1;
            }
            i++;
        }

        // The scan ends on the first 0 slot, which takes the new id. At most eleven cards a round
        // keep this well inside the 53 entries.
        deckUsed[i] = k;
        System.out.println("k=" + k);
        return k;
    }

    /**
     * Draws amt as chip images, greedily 25, then 5, then 1, each chip 2 pixels above the last.
     * For example, 37 becomes one 25, two 5s and two 1s, five chips in one stack.
     */
    private static void drawChips(int amt, int x, int y, Graphics g)
    {
        // Counts chips drawn, and every tenth chip triggers the new stack below.
        int columns = 0;
        int oy = y;

        while (amt > 0)
        {
            if (amt >= 25)
            {
                g.drawImage(greenChips, x, y, Graphics.HCENTER | Graphics.VCENTER);
                amt -= 25;
                y -= 2;
                columns++;
            }
            else if (amt < 25 && amt >= 5)
            {
                g.drawImage(redChips, x, y, Graphics.HCENTER | Graphics.VCENTER);
                amt -= 5;
                y -= 2;
                columns++;
            }
            else if (amt < 5 && amt >= 1)
            {
                g.drawImage(whiteChips, x, y, Graphics.HCENTER | Graphics.VCENTER);
                amt -= 1;
                y -= 2;
                columns++;
            }

            // start a new stack every 10 chips
            if (columns % 10 == 0)
            {
                // The next stack starts one green-chip width plus 2 pixels to the right, back at
                // the starting height.
                x = x + greenChips.getWidth() + 2;
                y = oy;
            }

        }
    }
}
