#!/usr/bin/perl
# Stand-in for the MOMA Perl script: the 14-gene model of the design, one reaction a gene. Run in a session
# folder, it reads the input file (mutate flag, glucose, oxygen and ammonium uptake limits, knocked-out gene
# numbers from 1) and writes the WT, LP and QP flux files, one flux a line in gene order: flux balance by a
# small simplex (Bland's rule), and MOMA by Dykstra's alternating projections.
use strict;
use warnings;

my ($INPUT, $WT, $LP, $QP)=('moma_input.txt', 'wt_fluxes.txt', 'lp_fluxes.txt', 'qp_fluxes.txt');
my @metabolites=qw(G6P F6P PYR ACCOA ATP NADH O2 NH4);
my @reactions=(
    {G6P=>1},                                                   # ptsG: glucose uptake
    {G6P=>-1, F6P=>1},                                          # pgi
    {F6P=>-1, PYR=>2, ATP=>2, NADH=>2},                         # pfkA
    {F6P=>-1, PYR=>2, ATP=>2, NADH=>2},                         # pfkB
    {G6P=>-1, PYR=>2, ATP=>1, NADH=>2},                         # zwf
    {PYR=>-1, ACCOA=>1, NADH=>1},                               # aceE
    {ACCOA=>-1, ATP=>2, NADH=>4},                               # gltA
    {NADH=>-1, O2=>-0.5, ATP=>2.5},                             # cyoA
    {O2=>1},                                                    # o2up: oxygen uptake
    {NH4=>1},                                                   # amtB: ammonium uptake
    {ACCOA=>-1, ATP=>1},                                        # ackA
    {ACCOA=>-1, NADH=>-2},                                      # adhE
    {PYR=>-2, ACCOA=>-2, NH4=>-1, ATP=>-20, NADH=>-6},          # growth
    {ATP=>-1});                                                 # atpM
my ($GROWTH, @UPTAKES)=(12, 0, 8, 9);
my $n=@reactions;
my @S=map { my $m=$_; [map { $_->{$m} || 0 } @reactions] } @metabolites;

open my $in, '<', $INPUT or die "$INPUT: $!";
my @input=grep { /\S/ } <$in>;
close $in;
chomp @input;
my ($mutate, @uptakes)=@input[0..3];
my @bounds=(1000) x $n;
@bounds[@UPTAKES]=@uptakes;
my @mutant=@bounds;
for my $gene (@input[4..$#input]) {
    for my $j (0..$n-1) {
        $mutant[$j]=0 if $j==$gene-1 || $mutate && column($j) eq column($gene-1);
    }
}
my @wt=fba(@bounds);
write_fluxes($WT, @wt);
write_fluxes($LP, fba(@mutant));
write_fluxes($QP, moma(\@wt, @mutant));

# a reaction's stoichiometry: isozymes have the same
sub column {
    my $j=shift;
    return join ',', map { $_->[$j] } @S;
}

sub write_fluxes {
    my ($file, @v)=@_;
    open my $out, '>', $file or die "$file: $!";
    printf $out "%.6f\n", abs($_)<5e-7 ? 0 : $_ for @v;
    close $out;
}

# maximises growth subject to S.v = 0 and 0 <= v <= bounds: S.v <= 0, -S.v <= 0 and v <= bounds in a tableau
sub fba {
    my @rhs=((0) x (2*@S), @_);
    my @A=(@S, (map { [map { -$_ } @$_] } @S), map { my $j=$_; [map { $_==$j ? 1 : 0 } 0..$n-1] } 0..$n-1);
    my $m=@A;
    my $w=$n+$m;
    my @T=map { my $i=$_; [@{$A[$i]}, (map { $_==$i ? 1 : 0 } 0..$m-1), $rhs[$i]] } 0..$m-1;
    my @z=((map { $_==$GROWTH ? -1 : 0 } 0..$n-1), (0) x ($m+1));
    my @basis=map { $n+$_ } 0..$m-1;
    while (1) {
        my ($col)=grep { $z[$_]< -1e-9 } 0..$w-1;
        last unless defined $col;
        my ($row, $best);
        for my $i (0..$m-1) {
            next unless $T[$i][$col]>1e-9;
            my $ratio=$T[$i][$w]/$T[$i][$col];
            ($row, $best)=($i, $ratio)
                if !defined $row || $ratio<$best-1e-12 || abs($ratio-$best)<=1e-12 && $basis[$i]<$basis[$row];
        }
        die "unbounded\n" unless defined $row;
        my $pivot=$T[$row][$col];
        $_/=$pivot for @{$T[$row]};
        for my $r (@T, \@z) {
            my $f=$r->[$col];
            next if $r==$T[$row] || !$f;
            $r->[$_]-=$f*$T[$row][$_] for 0..$w;
        }
        $basis[$row]=$col;
    }
    my @v=(0) x $n;
    $v[$basis[$_]]=$T[$_][$w] for grep { $basis[$_]<$n } 0..$m-1;
    return @v;
}

sub dot {
    my ($a, $b)=@_;
    my $s=0;
    $s+=$a->[$_]*$b->[$_] for 0..$#$a;
    return $s;
}

# v less its parts along the orthonormal vectors q
sub null_part {
    my ($v, @Q)=@_;
    my @r=@$v;
    for my $q (@Q) {
        my $d=dot(\@r, $q);
        $r[$_]-=$d*$q->[$_] for 0..$n-1;
    }
    return @r;
}

# the fluxes nearest to wt with S.v = 0 and 0 <= v <= bounds: Dykstra's projections onto both sets
sub moma {
    my ($wt, @ub)=@_;
    my @Q;
    for my $row (@S) {
        my @v=null_part($row, @Q);
        my $norm=sqrt dot(\@v, \@v);
        push @Q, [map { $_/$norm } @v] if $norm>1e-9;
    }
    my @x=@$wt;
    my @q=(0) x $n;
    for (1..1000000) {
        my @y=null_part(\@x, @Q);
        my @next=map { my $t=$y[$_]+$q[$_]; $t<0 ? 0 : $t>$ub[$_] ? $ub[$_] : $t } 0..$n-1;
        @q=map { $y[$_]+$q[$_]-$next[$_] } 0..$n-1;
        my $change=0;
        $change+=($next[$_]-$x[$_])**2 for 0..$n-1;
        @x=@next;
        last if $change<1e-20;
    }
    return @x;
}
